/*
 * Draws a row of page dots for a pager, with the selected dot in the active color and the rest in
 * the inactive one. A fixed-width LazyRow, which the user cannot scroll, holds one dot per item. A
 * LaunchedEffect scrolls the row whenever currentItem changes. Each dot's scale comes from its
 * distance to currentItem, so only a few dots near the selection render at full size.
 */
package com.selmetra.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.selmetra.android.ui.theme.appThemeColor1
import com.selmetra.android.ui.theme.appThemeColor4
import kotlin.math.ceil
import kotlin.math.max

@Composable
fun HorizontalCollapsingPagerIndicator(
    modifier: Modifier = Modifier,
    currentItem: Int,
    indicatorCount: Int = 4,
    itemCount: Int,
    indicatorHeight: Dp = 8.dp,
    indicatorWidth: Dp = 8.dp,
    indicatorShape: Shape = CircleShape,
    padding: Dp = 7.dp,
    activeColor: Color = appThemeColor1,
    inActiveColor: Color = appThemeColor4,
) {
    val listState = rememberLazyListState()
    val rowWidth: Dp
    val widthInPx: Float
    LocalDensity.current.apply {
        // LocalDensity.current gives the density value of the physical screen.
        // indicatorHeight.toPx() converts Dp to Pixel
        widthInPx = indicatorHeight.toPx() + indicatorWidth.toPx()
        val extraPadding = indicatorWidth + padding
        // With the defaults, extraPadding is 8 + 7 = 15dp and rowWidth is 4 * 15 + 30 + 7 = 97dp.
        rowWidth = indicatorCount * extraPadding + extraPadding * 2 + padding
    }
    // The effect is keyed on currentItem, so it restarts on each page change. The offset is half
    // the summed indicator height and width minus half the viewport width. For example, 16px and a
    // 300px viewport give -142.
    LaunchedEffect(currentItem) {
        // After the index page is changed, make the index dots view scroll as well.
        listState.animateScrollToItem(
            currentItem,
            ((widthInPx / 2) - (listState.layoutInfo.viewportSize.width / 2)).toInt()
        )
    }

    // userScrollEnabled is false, so only the LaunchedEffect moves the row.
    LazyRow(
        modifier = modifier.width(rowWidth),
        state = listState,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
        userScrollEnabled = false
    ) {
        items(itemCount) { index ->
            val isSelected = index == currentItem

            // Keep up to indicatorCount indicator items at full size on the dots indicator view.
            val halfIndicatorCount = ceil(indicatorCount.toDouble() / 2).toInt() - 1
            // leftCount and rightCount widen the full-size range when the selection is near either
            // end. With indicatorCount 4, halfIndicatorCount is ceil(2) - 1 = 1.
            val leftCount = max(halfIndicatorCount - currentItem, 0)
            val rightCount = max(currentItem - itemCount + 1 + halfIndicatorCount, 0)
            // Index -1 or itemCount + 1 falls outside the items, so no 0.8 dot is drawn on that
            // side. With itemCount 10, currentItem 0 gives bounds -1 and 2, so dots 0 and 1 are
            // full and dot 2 is at 0.8. currentItem 5 gives 4 and 6, so only dot 5 is full.
            // currentItem 9 gives 7 and 11, so dots 8 and 9 are full.
            val firstIndex = if (currentItem > halfIndicatorCount) {
                currentItem - halfIndicatorCount - rightCount
            } else {
                -1
            }
            val lastIndex = if (currentItem < itemCount - halfIndicatorCount - 1) {
                currentItem + halfIndicatorCount + leftCount
            } else {
                itemCount + 1
            }

            // Dots right at the edges of the shown range are drawn slightly smaller, all others smallest.
            val isInShowRange = index in (firstIndex + 1)..<lastIndex
            val isInSkipRange = index == firstIndex || index == lastIndex

            val dynamicSize = when {
                isInShowRange -> 1.0f
                isInSkipRange -> 0.8f
                else -> 0.5f
            }

            Box(
                modifier = Modifier
                    .padding(horizontal = padding)
                    .graphicsLayer {
                        scaleX = dynamicSize
                        scaleY = dynamicSize
                    }
                    .clip(indicatorShape)
                    .height(indicatorHeight)
                    .width(indicatorWidth)
                    .background(if (isSelected) activeColor else inActiveColor, indicatorShape)
            )
        }
    }
}
