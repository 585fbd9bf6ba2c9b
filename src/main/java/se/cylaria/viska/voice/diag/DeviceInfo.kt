package se.cylaria.viska.voice.diag

/** Enhetsinformation som följer med diagnosrapporten. */
data class DeviceInfo(
    val sdkInt: Int,
    val fingerprint: String,
    val targetSdk: Int,
    val appVersion: String,
)
