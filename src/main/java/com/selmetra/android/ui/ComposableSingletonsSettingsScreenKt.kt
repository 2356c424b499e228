package com.selmetra.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.drateren.composeprefs3.ui.PrefsScope

/**
 * Each lambda lives in a val of this object, so it is built once when the object is first used and
 * the same instance is handed out on every call, not a new one per recomposition.
 */
object `ComposableSingletons$SettingsScreenKt` {

    /**
     * The RowScope receiver is forwarded as this, so this lambda can only be invoked where a
     * RowScope is in hand.
     */
    internal val lambda_1: @Composable (RowScope.() -> Unit) =
        { SettingsScreenLambda1(this) }

    /**
     * Field numbers do not follow target numbers: lambda_2 calls SettingsScreenLambda12 and
     * lambda_10 calls SettingsScreenLambda2, so edit by target name.
     */
    internal val lambda_2: @Composable (() -> Unit) =
        { SettingsScreenLambda12() }

    internal val lambda_3: @Composable (() -> Unit) =
        { SettingsScreenLambda19() }

    internal val lambda_4: @Composable (() -> Unit) =
        { SettingsScreenLambda20() }

    internal val lambda_5: @Composable (() -> Unit) =
        { SettingsScreenLambda21() }

    /**
     * The PrefsScope receiver is passed through as this, so this only runs inside a PrefsScope
     * block.
     */
    internal val lambda_6: @Composable (PrefsScope.() -> Unit) =
        { SettingsScreenLambda22(this) }

    internal val lambda_7: @Composable (() -> Unit) =
        { SettingsScreenLambda23() }

    internal val lambda_8: @Composable (PrefsScope.() -> Unit) =
        { SettingsScreenLambda24(this) }

    internal val lambda_9: @Composable (() -> Unit) =
        { SettingsScreenLambda25() }

    internal val lambda_10: @Composable (PrefsScope.() -> Unit) =
        { SettingsScreenLambda2(this) }

    internal val lambda_11: @Composable (() -> Unit) =
        { SettingsScreenLambda3() }

    internal val lambda_12: @Composable (() -> Unit) =
        { SettingsScreenLambda4() }

    internal val lambda_13: @Composable (PrefsScope.() -> Unit) =
        { SettingsScreenLambda5(this) }

    internal val lambda_14: @Composable (() -> Unit) =
        { SettingsScreenLambda6() }

    internal val lambda_15: @Composable (PrefsScope.() -> Unit) =
        { SettingsScreenLambda7(this) }

    internal val lambda_16: @Composable (() -> Unit) =
        { SettingsScreenLambda8() }

    internal val lambda_17: @Composable (PrefsScope.() -> Unit) =
        { SettingsScreenLambda9(this) }

    internal val lambda_18: @Composable (() -> Unit) =
        { SettingsScreenLambda10() }

    internal val lambda_19: @Composable (() -> Unit) =
        { SettingsScreenLambda11() }

    internal val lambda_20: @Composable (() -> Unit) =
        { SettingsScreenLambda13() }

    internal val lambda_21: @Composable (() -> Unit) =
        { SettingsScreenLambda14() }

    internal val lambda_22: @Composable (PrefsScope.() -> Unit) =
        { SettingsScreenLambda15(this) }

    internal val lambda_23: @Composable (PrefsScope.() -> Unit) =
        { SettingsScreenLambda16(this) }

    internal val lambda_24: @Composable (() -> Unit) =
        { SettingsScreenLambda17() }

    internal val lambda_25: @Composable (() -> Unit) =
        { SettingsScreenLambda18() }
}
