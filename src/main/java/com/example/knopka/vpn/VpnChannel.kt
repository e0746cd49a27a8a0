/*
 * Names one of two VPN channels, with no other data or behaviour.
 */
package com.example.knopka.vpn

enum class VpnChannel {
    PRIMARY,
    SECONDARY,
}
