package se.cylaria.viska.voice.proofread

import java.io.IOException

/** The key was refused (HTTP 401). */
class CloudKeyRejected : IOException("Ollama Cloud rejected the API key")
