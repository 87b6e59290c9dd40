@file:Suppress("unused", "RedundantVisibilityModifier", "ObjectPropertyName")

package com.zalvabex.controller.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Holds fixed composable content with no parameters and no captured state. Each property is set up
 * once with the object, so every read returns the same lambda instance. All wording here is
 * hard-coded, so any text change is made in this object.
 */
object ComposableSingletons {
    /**
     * An entry's receiver type must match the slot it is passed to. An entry typed () -> Unit
     * cannot go where a RowScope receiver is required, and the reverse holds as well. Changing a
     * type here breaks the call sites that pass it.
     */
    public val lambda1693831295: @Composable () -> Unit = @Composable {
        Text("Game Delay", fontWeight = FontWeight.Bold)
    }

    /**
     * The RowScope receiver fits row-scoped content slots such as a Material3 Button's content.
     * Each Save and Cancel entry is a separate instance even though the text is the same, so
     * editing one leaves the others as they are.
     */
    public val lambda1530610630: @Composable RowScope.() -> Unit = @Composable {
        Text("Save")
    }

    public val lambda125418952: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    public val lambdaNeg607659187: @Composable () -> Unit = @Composable {
        Text("Time Zone", fontWeight = FontWeight.Bold)
    }

    public val lambda1973555806: @Composable RowScope.() -> Unit = @Composable {
        Text("Save")
    }

    public val lambda568364128: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    public val lambdaNeg1632620596: @Composable () -> Unit = @Composable {
        Text("Countdown Duration (minutes)")
    }

    public val lambdaNeg80794421: @Composable RowScope.() -> Unit = @Composable {
        Text("Save")
    }

    public val lambda1813539465: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    public val lambdaNeg1535244188: @Composable () -> Unit = @Composable {
        Text("Background Effects", fontWeight = FontWeight.Bold)
    }

    public val lambdaNeg614460006: @Composable () -> Unit = @Composable {
        Text("Duration (minutes)")
    }

    public val lambda1341666054: @Composable RowScope.() -> Unit = @Composable {
        Text("Save")
    }

    public val lambda18487108: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    public val lambdaNeg434768545: @Composable () -> Unit = @Composable {
        Text("Goal Effects", fontWeight = FontWeight.Bold)
    }

    public val lambda1040163605: @Composable () -> Unit = @Composable {
        Text("Duration (seconds)")
    }

    public val lambda343752720: @Composable RowScope.() -> Unit = @Composable {
        Text("Save")
    }

    public val lambda1011134610: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    public val lambdaNeg1369057705: @Composable () -> Unit = @Composable {
        Text("Penalty Kill", fontWeight = FontWeight.Bold)
    }

    public val lambda857472003: @Composable () -> Unit = @Composable {
        Text("Duration (seconds)")
    }

    public val lambdaNeg328629248: @Composable RowScope.() -> Unit = @Composable {
        Text("Save")
    }

    public val lambda1075239938: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    public val lambdaNeg1366973305: @Composable () -> Unit = @Composable {
        Text("Power Play", fontWeight = FontWeight.Bold)
    }

    public val lambdaNeg565637325: @Composable () -> Unit = @Composable {
        Text("Duration (seconds)")
    }

    public val lambda829312813: @Composable RowScope.() -> Unit = @Composable {
        Text("Save")
    }

    public val lambda1215175215: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    public val lambda1653195316: @Composable () -> Unit = @Composable {
        Text("Victory Effects", fontWeight = FontWeight.Bold)
    }

    public val lambdaNeg453529410: @Composable () -> Unit = @Composable {
        Text("Duration (seconds)")
    }

    public val lambdaNeg739281114: @Composable RowScope.() -> Unit = @Composable {
        Text("Save")
    }

    /**
     * Only this entry sets 12 sp. Every other text takes its size from the current text style.
     */
    public val lambda1563693422: @Composable RowScope.() -> Unit = @Composable {
        Text("Change", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    public val lambdaNeg1982738605: @Composable () -> Unit = @Composable {
        Text("Seconds")
    }

    public val lambdaNeg1350550172: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    public val lambda1149559875: @Composable () -> Unit = @Composable {
        Text("Post Duration (seconds)")
    }

    public val lambdaNeg979001164: @Composable RowScope.() -> Unit = @Composable {
        Text("Save")
    }

    public val lambdaNeg451607114: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    public val lambda1705651899: @Composable () -> Unit = @Composable {
        Text("Pregame Effects", fontWeight = FontWeight.Bold)
    }

    public val lambda812956280: @Composable RowScope.() -> Unit = @Composable {
        Text("Custom")
    }

    public val lambda354959577: @Composable RowScope.() -> Unit = @Composable {
        Text("Use Team Default")
    }
}
