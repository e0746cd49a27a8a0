/*
 * Default tunnel config as JSON text: one route covering all IPv4, unmetered, excluding "@self".
 */
package com.example.knopka.data

object DefaultKnopkaTunnelConfig {
    val JSON: String =
        """{
  "routes": ["0.0.0.0/0"],
  "sessionName": "Knopka",
  "metered": false,
  "excludePackages": ["@self"]
}"""
}
