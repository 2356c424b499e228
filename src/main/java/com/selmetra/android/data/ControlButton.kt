/*
 * One control button as stored in Room: the function it runs (0 previous, 1 next, 2 start, 3 end,
 * 4 first slide, 5 white screen, 6 black screen, 7 laser pointer), its place in the list, its icon
 * and its colour. The colour is stored as the hex text toHexString writes (AARRGGBB).
 */
package com.selmetra.android.data

import androidx.compose.ui.graphics.Color
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.selmetra.android.R
import com.selmetra.android.ui.theme.AppThemeColor1

@Entity(tableName = "control_buttons")
data class ControlButton(
    @PrimaryKey val functionId: Int,
    var position: Int,
    val iconId: Int,
    val iconDescription: String,
    var useCustomColor: Boolean = false,
    var customColorHex: String? = null
) {
    /**
     * The custom colour when it is used, else the default; no field, so Room stores no column.
     */
    val color: Color
        get() = customColorHex?.takeIf { useCustomColor }
            ?.let { Color(android.graphics.Color.parseColor("#$it")) } ?: AppThemeColor1

    companion object {
        fun getDefaultButtons(): List<ControlButton> = listOf(
            ControlButton(0, 0, R.drawable.arrow_left_circle, "Previous slide"),
            ControlButton(1, 1, R.drawable.arrow_right_circle, "Next slide"),
            ControlButton(2, 2, R.drawable.play_arrow, "Start presentation"),
            ControlButton(3, 3, R.drawable.stop, "End presentation"),
            ControlButton(4, 4, R.drawable.skip_previous, "First slide"),
            ControlButton(5, 5, R.drawable.white_screen, "White screen"),
            ControlButton(6, 6, R.drawable.black_screen, "Black screen"),
            ControlButton(7, 7, R.drawable.laser_pointer, "Laser pointer")
        )

        // A field, not a getter: a getter would clash with getDefaultButtons() on the JVM.
        @JvmField
        val defaultButtons = getDefaultButtons()
    }
}
