package se.cylaria.viska.voice.settings

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.res.stringResource
import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.net.PairingLink
import se.cylaria.viska.voice.ui.ViskaTheme

/**
 * Entry point for the pairing link — parsed here, the actual
 * presentation is a Compose [PairScreen].
 */
class PairActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // intent and dataString may be null. A null link shows the pair_invalid message instead of
        // PairScreen.
        val link = PairingLink.parse(intent?.dataString)
        val prefs = ViskaPrefs(this)
        // link and prefs are made once in onCreate, outside composition, so recomposing never
        // re-parses the link.
        setContent {
            ViskaTheme {
                if (link == null) {
                    Message(
                        stringResource(R.string.pair_invalid),
                        onClose = { finish() },
                    )
                } else {
                    PairScreen(
                        link = link,
                        prefs = prefs,
                        onDone = { finish() },
                    )
                }
            }
        }
    }
}
