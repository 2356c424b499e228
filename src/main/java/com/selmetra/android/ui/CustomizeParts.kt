/*
 * Builds the parts of the customize screen. DraggableGrid lays out one fixed-height row per
 * ControlButton, and each row is a DropItem whose dropped data is read as an Int index into the
 * list. In each row, the drop-target content from DropTargetContentWithButton comes first, then
 * the caller's content. All rows share one CustomizeViewModel, which is the caller's or else the
 * one viewModel() returns. The smaller helpers supply a numbered label, a padding modifier, the
 * icon's drawable id, and an icon that dims while a drag hovers.
 */
package com.selmetra.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.selmetra.android.R
import com.selmetra.android.data.ControlButton
import com.selmetra.android.ui.draganddrop.DropItem

/**
 * Holds drawable resource ids (Ints), not painters, so callers pass them to painterResource.
 */
object IconAssets {
	val ArrowBack = R.drawable.arrow_back
}

/**
 * One row per button, in list order. Each row is a drop target; its button can be dragged onto
 * another row (swap) or tapped (sheet), both through DropTargetContentWithButton.
 */
@Composable
fun DraggableGrid(
	items: List<ControlButton>,
	customizeViewModel: CustomizeViewModel = viewModel(),
	content: @Composable (Int, ControlButton) -> Unit
) {
	// Rows are 56.dp tall and sit 5.dp apart.
	Column(
		Modifier.fillMaxWidth(),
		verticalArrangement = Arrangement.spacedBy(5.dp)
	) {
		// A row is identified by its list position, so the index passed on is the item's place in
		// items at this composition.
		items.forEachIndexed { index, item ->
			DropItem<Int>(
				Modifier
					.fillMaxWidth()
					.height(56.dp)
			) { isInBound, dragIndex ->
				Row(
					Modifier.fillMaxSize(),
					verticalAlignment = Alignment.CenterVertically
				) {
					// DropTargetContentWithButton returns a function, which is called at once with
					// the DropItem scope and that drop state; it is placed before content, so it
					// comes first in the Row.
					DropTargetContentWithButton(index, customizeViewModel, items)(this@DropItem, isInBound, dragIndex)
					content(index, item)
				}
			}
		}
	}
}

/**
 * Adds only 5.dp of horizontal padding and nothing else.
 */
fun Modifier.touchPositioner(): Modifier = padding(horizontal = 5.dp)

@Composable
fun ButtonName(index: Int, item: ControlButton, modifier: Modifier, fontSize: TextUnit) {
	// Numbering starts at one: index 0 shows as "1. " followed by the description.
	Text(
		"${index + 1}. ${item.iconDescription}",
		modifier = modifier,
		fontSize = fontSize
	)
}

/**
 * Returns the button's drawable id as it is.
 */
fun primaryIcon(item: ControlButton): Int = item.iconId

/**
 * Reads buttons[index] directly, so index must be within the list.
 */
@Composable
internal fun DragTargetBody(
	viewModel: CustomizeViewModel,
	index: Int,
	buttons: List<ControlButton>,
	isInBound: Boolean,
	dragIndex: Int?
) {
	// Without a button: while something is dragged over, every icon but the dragged one is dimmed.
	Icon(
		painter = painterResource(buttons[index].iconId),
		contentDescription = buttons[index].iconDescription,
		tint = if (isInBound && dragIndex != index) {
			// If isInBound is true and dragIndex is null, null != index holds, so the icon is
			// dimmed as well.
			buttons[index].color.copy(alpha = 0.15f)
		} else {
			// Full colour when nothing hovers, or when the hovering drag carries this row's own
			// index.
			buttons[index].color
		}
	)
}
