package com.telretia.motorista

import android.os.Bundle
import com.getcapacitor.BridgeActivity

/** Activity do Capacitor: registra o plugin nativo do app antes de subir a ponte. */
class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(GiroPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
