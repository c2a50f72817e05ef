@file:JvmName("AppKt")

package com.jalmelia.sistemafit

const val BASE = "https://updates.example"
/**
 * Channel IDs created in App.onCreate; notifications must post to these exact strings.
 */
const val CANAL_AVISOS = "avisos"
const val CANAL_MISION = "mision"
