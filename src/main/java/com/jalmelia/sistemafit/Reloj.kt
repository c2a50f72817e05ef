package com.jalmelia.sistemafit

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Conteo de pasos y distancia de HOY desde Health Connect (sin escritura: solo lectura). */
object Reloj {
    const val APP_HEALTH = "com.google.android.apps.healthdata" // Health Connect

    /** Los dos permisos que pedimos (lectura). */
    val PERMISOS: Set<String> = setOf(
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(DistanceRecord::class),
    )

    /** Estado del SDK de Health Connect: 0 = instalado, 1 = no actualizado, 2 = no disponible. */
    fun estado(ctx: Context): Int = when (HealthConnectClient.getSdkStatus(ctx, APP_HEALTH)) {
        // A provider that needs an update is reported as 1 so it can be told apart from a missing
        // one.
        HealthConnectClient.SDK_AVAILABLE -> 0
        HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> 1
        else -> 2
    }

    /** ¿Otorgó ya el usuario pasos y distancia? */
    suspend fun tienePermiso(ctx: Context): Boolean {
        val cliente = HealthConnectClient.getOrCreate(ctx)
        // Both permissions are required; having only steps or only distance returns false.
        return cliente.permissionController.getGrantedPermissions().containsAll(PERMISOS)
    }

    /** Pasos totales y distancia (km) de hoy (desde la medianoche local). */
    suspend fun hoy(ctx: Context): Pair<Long, Double> {
        val zona = ZoneId.systemDefault()
        // Local midnight in the device time zone, so totals reset when the zone or calendar day
        // changes.
        val inicioDia = LocalDate.now(zona).atStartOfDay(zona).toInstant()
        val cliente = HealthConnectClient.getOrCreate(ctx)
        // Without the read permissions this call fails, so check tienePermiso first.
        val res = cliente.aggregate(
            AggregateRequest(
                setOf(StepsRecord.COUNT_TOTAL, DistanceRecord.DISTANCE_TOTAL),
                TimeRangeFilter.between(inicioDia, Instant.now()),
            )
        )
        // A metric with no records for today comes back null and is reported as 0 steps or 0.0 km.
        val pasos = res[StepsRecord.COUNT_TOTAL] ?: 0L
        val km = res[DistanceRecord.DISTANCE_TOTAL]?.inKilometers ?: 0.0
        return pasos to km
    }
}
