package com.example.knopka.vpn

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

object VpnHaptics {
    /** Short vibration when the tunnel comes up; a device without a vibrator stays silent. */
    fun pulseConnected(context: Context) {
        val vibrator = context.getSystemService(Vibrator::class.java) ?: return
        if (!vibrator.hasVibrator()) return
        runCatching { vibrator.vibrate(VibrationEffect.createOneShot(40L, VibrationEffect.DEFAULT_AMPLITUDE)) }
    }
}
