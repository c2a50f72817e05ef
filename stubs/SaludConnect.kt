// Stand-in de Health Connect (el proveedor de datos de salud del teléfono, que estas máquinas no
// tienen) para Robolectric: registra el servicio "healthconnect", marca concedidos los permisos de
// lectura que pide el manifiesto y, como sombra de HealthConnectManager (robolectric.properties),
// guarda registros de pasos y distancia y responde aggregate con sus sumas en el rango pedido.
package stubs

import android.content.Context
import android.content.pm.PackageInfo
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.DistanceRecord
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.units.Length
import android.os.OutcomeReceiver
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

@Implements(value = HealthConnectManager::class, minSdk = 34, isInAndroidSdk = false)
class SaludConnect {

    /** Un registro: pasos o metros entre inicio y fin. */
    class Registro(val inicio: Instant, val fin: Instant, val pasos: Long = 0, val metros: Double = 0.0)

    @Implementation
    fun <T> aggregate(
        pedido: AggregateRecordsRequest<T>,
        ejecutor: Executor,
        receptor: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>,
    ) {
        val rango = pedido.timeRangeFilter as TimeInstantRangeFilter
        val dentro = registros.filter { !it.inicio.isBefore(rango.startTime) && !it.fin.isAfter(rango.endTime) }
        val resultados = HashMap<Int, AggregateResult<*>>()
        for (tipo in pedido.aggregationTypes) {
            val r = when (tipo) {
                StepsRecord.STEPS_COUNT_TOTAL -> AggregateResult(dentro.sumOf { it.pasos })
                DistanceRecord.DISTANCE_TOTAL -> AggregateResult(Length.fromMeters(dentro.sumOf { it.metros }))
                else -> continue
            }
            resultados[tipo.aggregationTypeIdentifier] = r.setDataOrigins(emptyList())
        }
        ejecutor.execute { receptor.onResult(AggregateRecordsResponse(resultados)) }
    }

    companion object {
        val registros = CopyOnWriteArrayList<Registro>()

        /** Pone Health Connect en el teléfono; con permisos, concede los de salud del manifiesto. */
        fun instalar(ctx: Context, permisos: Boolean) {
            ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java,
                ReflectionHelpers.createNullProxy(IHealthConnectService::class.java))
            if (!permisos) return
            val pi = shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName)
            pi.requestedPermissionsFlags = IntArray(pi.requestedPermissions.size) { i ->
                if (pi.requestedPermissions[i].startsWith("android.permission.health."))
                    PackageInfo.REQUESTED_PERMISSION_GRANTED else 0
            }
        }
    }
}
