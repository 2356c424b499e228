/*
 * Shows a dialog where the user builds a color from hue, saturation, brightness and alpha, either
 * by dragging on three canvases or by typing a hex and an alpha value, and hands it to
 * onColorPicked when OK is pressed. Four remembered float states hold the color. The preview box,
 * canvases and text fields read them, while gestures and text input write them. LaunchedEffects
 * keyed on those floats rebuild the two text strings whenever a float changes, so the fields
 * follow the drags. The private helpers convert between pointer positions and component values in
 * both directions and draw the selector marks.
 */
package com.selmetra.android.ui

import android.graphics.Color as AColor
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.window.Dialog
import androidx.core.graphics.toColorInt
import com.selmetra.android.R
import com.selmetra.android.extensions.h
import com.selmetra.android.extensions.inset
import com.selmetra.android.extensions.s
import com.selmetra.android.extensions.toHexString
import com.selmetra.android.extensions.v
import kotlin.math.ceil
import kotlin.math.roundToInt

/** 颜色选择对话框 */
@Composable
fun ColorPickerDialog(
	color: Color,
	onDismiss: () -> Unit,
	onColorPicked: (Color) -> Unit,
) {
	// Built once and reused, since the hue gradient never depends on state.
	val hueColorBrush = remember { Brush.horizontalGradient(getHueColors()) }

	// The four components are seeded from color only on first composition; remember has no key, so
	// a different color passed later does not reset them.
	val hue = remember { mutableFloatStateOf(h(color)) }
	val saturation = remember { mutableFloatStateOf(s(color)) }
	val brightness = remember { mutableFloatStateOf(v(color)) }
	val alpha = remember { mutableFloatStateOf(color.alpha) }

	// The text states are kept apart from the floats so a partial entry, such as three hex digits,
	// can sit in a field without changing the color.
	val hexString = remember {
		mutableStateOf(getHexStringValue(hue.floatValue, saturation.floatValue, brightness.floatValue))
	}
	val alphaString = remember { mutableStateOf(getAlphaStringValue(alpha.floatValue)) }
	// Each effect restarts when its key float changes and rewrites the matching string from the
	// current floats, so dragging saturation, for example, rewrites the hex field.
	LaunchedEffect(hue.floatValue) {
		hexString.value = getHexStringValue(hue.floatValue, saturation.floatValue, brightness.floatValue)
	}
	LaunchedEffect(saturation.floatValue) {
		hexString.value = getHexStringValue(hue.floatValue, saturation.floatValue, brightness.floatValue)
	}
	LaunchedEffect(brightness.floatValue) {
		hexString.value = getHexStringValue(hue.floatValue, saturation.floatValue, brightness.floatValue)
	}
	LaunchedEffect(alpha.floatValue) {
		alphaString.value = getAlphaStringValue(alpha.floatValue)
	}
	// This is the current hue at full saturation and brightness; it tints the
	// saturation/brightness square and the alpha strip.
	val hueColor = Color.hsv(
		hue = hue.floatValue,
		saturation = 1f,
		value = 1f,
	)
	val currentColor = Color.hsv(
		hue = hue.floatValue,
		saturation = saturation.floatValue,
		value = brightness.floatValue,
		alpha = alpha.floatValue,
	)
	// Recomputed on every composition; a new brush also rebuilds the alpha draw lambda, which is
	// remembered with this brush as its key.
	val alphaColorBrush = Brush.horizontalGradient(
		listOf(Color.Transparent, hueColor.copy(alpha = 1f))
	)

	// 主体
	Dialog(onDismissRequest = onDismiss) {
		Box(
			Modifier
				.fillMaxSize()
				.padding(vertical = 50.dp)
				.clip(RoundedCornerShape(28.dp))
				.background(MaterialTheme.colorScheme.surfaceColorAtElevation(3.dp))
		) {
			Box(modifier = Modifier.padding(24.dp)) {
				Column {
					Text(stringResource(R.string.current_color))
					Box(
						modifier = Modifier
							.height(50.dp)
							.fillMaxWidth()
							.background(currentColor)
							.border(2.dp, MaterialTheme.colorScheme.onSecondary)
					)
					Spacer(modifier = Modifier.height(15.dp))
					// 饱和度与亮度选择层
					val setSvOnDraw: DrawScope.() -> Unit = remember(hueColor) {
						{
							// White to hue across, then transparent to black downward, so moving
							// left lowers saturation and moving down lowers brightness, matching
							// getSaturationValue.
							drawRect(brush = Brush.horizontalGradient(listOf(Color.White, hueColor)))
							drawRect(brush = Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
							// Saturation and brightness are read inside the draw lambda, so
							// changing them redraws the canvas without rebuilding the lambda.
							drawCircleSelector(
								getSaturationPosition(
									saturation.floatValue,
									brightness.floatValue,
									Size(size.width, size.height)
								)
							)
						}
					}
					Canvas(
						modifier = Modifier
							.fillMaxSize()
							.weight(1f)
							.pointerInput(key1 = Unit) {
								// The pointer handler is keyed on Unit and never restarts; it
								// reads size at each event and writes straight into the remembered
								// states.
								val update: (Offset) -> Unit = { position ->
									val (newSaturation, newValue) = getSaturationValue(position, size.toSize())
									saturation.floatValue = newSaturation
									brightness.floatValue = newValue
								}
								// Each gesture applies the press point at once and then every drag
								// move, so a tap alone also picks a value.
								awaitEachGesture {
									val down = awaitFirstDown()
									update(down.position)
									drag(down.id) { update(it.position) }
								}
							},
						onDraw = setSvOnDraw
					)
					Spacer(modifier = Modifier.height(15.dp))
					// 色相选择层
					val setHueOnDraw: DrawScope.() -> Unit = remember {
						{
							drawRect(brush = hueColorBrush)
							// Hue runs right to left: with width 300, hue 270 sits at (1 - 0.75) ×
							// 300 = 75.
							drawHorizontalSelector(getHuePosition(hue.floatValue, size.width))
						}
					}
					Canvas(
						modifier = Modifier
							.height(50.dp)
							.fillMaxWidth()
							.pointerInput(key1 = Unit) {
								val update: (Float) -> Unit = { position ->
									hue.floatValue = getHue(position, size.width.toFloat()).second
								}
								awaitEachGesture {
									val down = awaitFirstDown()
									update(down.position.x)
									drag(down.id) { update(it.position.x) }
								}
							},
						onDraw = setHueOnDraw
					)
					Spacer(modifier = Modifier.height(15.dp))
					// 透明度选择层
					val setAlphaOnDraw: DrawScope.() -> Unit = remember(alphaColorBrush) {
						{
							val scale = 10.dp.toPx()
							// A part cell counts too and is cut at the edge. For example, a width of
							// 100px with 30px cells gives ceil(3.33) = 4 columns, the last 10px wide.
							val widthCount = ceil(size.width / scale).toInt()
							val heightCount = ceil(size.height / scale).toInt()
							// Cells alternate light gray and white by the parity of column plus
							// row. Each cell's size is capped at the remaining width and height,
							// so edge cells stop at the canvas border.
							for (widthIndex in 0..<widthCount) {
								for (heightIndex in 0..<heightCount) {
									drawRect(
										color = if ((widthIndex + heightIndex) % 2 == 0)
											Color.LightGray
										else
											Color.White,
										topLeft = Offset(widthIndex * scale, heightIndex * scale),
										size = Size(minOf(scale, size.width - widthIndex * scale), minOf(scale, size.height - heightIndex * scale)),
									)
								}
							}
							// Painted over the checkerboard, so toward the transparent left end
							// the pattern shows through.
							drawRect(brush = alphaColorBrush)
							drawHorizontalSelector(getAlphaPosition(alpha.floatValue, size.width))
						}
					}
					Canvas(
						modifier = Modifier
							.height(50.dp)
							.fillMaxWidth()
							.pointerInput(key1 = Unit) {
								val update: (Float) -> Unit = { position ->
									alpha.floatValue = getAlpha(position, size.width.toFloat())
								}
								awaitEachGesture {
									val down = awaitFirstDown()
									update(down.position.x)
									drag(down.id) { update(it.position.x) }
								}
							},
						onDraw = setAlphaOnDraw
					)
					Spacer(modifier = Modifier.height(15.dp))
					// 输入框
					Row(
						modifier = Modifier
							.height(50.dp)
							.fillMaxWidth(),
						verticalAlignment = Alignment.CenterVertically
					) {
						Text("#")
						Spacer(modifier = Modifier.width(5.dp))
						TextField(
							value = hexString.value,
							onValueChange = {
								if (it.length <= 6) {
									// Input longer than six characters is rejected. Shorter input
									// stays in the field, but the color changes only at exactly
									// six characters.
									hexString.value = it
									if (it.length == 6) {
										try {
											val hsv = FloatArray(3)
											// The text is parsed with a 00 alpha prefix, and only
											// the three RGB bytes are taken, so alpha stays as set
											// by the alpha controls. Non-hex input makes
											// toColorInt throw; the catch below then leaves the
											// color unchanged.
											val colorValue = "#00${it}".toColorInt()
											AColor.RGBToHSV(
												colorValue.shr(16) and 0xff,
												colorValue.shr(8) and 0xff,
												colorValue and 0xff,
												hsv
											)
											// These writes trigger the hex LaunchedEffects, which
											// then rewrite the field from the new floats.
											hue.floatValue = hsv[0]
											saturation.floatValue = hsv[1]
											brightness.floatValue = hsv[2]
										} catch (e: Exception) {
											e.printStackTrace()
										}
									}
								}
							},
							modifier = Modifier.width(150.dp)
						)
						Spacer(modifier = Modifier.fillMaxWidth().weight(1f))
						Text("A")
						Spacer(modifier = Modifier.width(5.dp))
						TextField(
							value = alphaString.value,
							onValueChange = {
								if (
									it.length <= 3 &&
									(it.isEmpty() || it.toFloatOrNull() != null)
								) {
									// The field accepts an empty value or up to three characters
									// that parse as a float. An empty field keeps the previous
									// alpha.
									alphaString.value = it
									if (it.isNotEmpty()) {
										// The 0–255 number is scaled to 0–1 and clamped: "128"
										// gives about 0.502 and "999" gives 1.
										alpha.floatValue = (it.toFloat() / 255f).run {
											when {
												this > 1f -> 1f
												this < 0f -> 0f
												else -> this
											}
										}
									}
								}
							},
							modifier = Modifier.width(75.dp),
							keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
						)
					}
					Spacer(modifier = Modifier.height(15.dp))
					// Keyed on currentColor so OK always reports the latest color.
					val pickColor: () -> Unit = remember(currentColor, onColorPicked) {
						{
							onColorPicked(currentColor)
						}
					}
					Row {
						Spacer(modifier = Modifier.fillMaxWidth().weight(1f))
						// Cancel only calls onDismiss; nothing is reported.
						TextButton(onClick = onDismiss) {
							Text(stringResource(android.R.string.cancel))
						}
						// pickColor reports the color but does not call onDismiss itself.
						TextButton(onClick = pickColor) {
							Text(stringResource(android.R.string.ok))
						}
					}
				}
			}
		}
	}
}

/**
 * Draws two concentric rings centered on the chosen point: a white ring of radius 6dp with a 2dp
 * stroke, and inside it a dark gray ring 2dp smaller with a 1dp stroke.
 */
private fun DrawScope.drawCircleSelector(offset: Offset) {
	val radius = 6.dp.toPx()
	drawCircle(
		color = Color.White,
		style = Stroke(width = 2.dp.toPx()),
		radius = radius,
		center = offset
	)
	drawCircle(
		color = Color.DarkGray,
		style = Stroke(width = 1.dp.toPx()),
		radius = radius - 2.dp.toPx(),
		center = offset
	)
}

/**
 * Draws an 8dp-wide rounded bar centered on position. Its 50dp height is fixed to match the hue
 * and alpha canvases, and it reaches one outline width above and below them.
 */
private fun DrawScope.drawHorizontalSelector(position: Float) {
	val outlineWidth = 1.dp.toPx()
	val width = 8.dp.toPx()
	val height = 50.dp.toPx()
	val doubleOutline = outlineWidth * 2
	val topLeft = Offset(position - width / 2, -outlineWidth)
	val selectorSize = Size(width, height + doubleOutline)
	drawRoundRect(
		color = Color.DarkGray,
		topLeft = topLeft,
		size = selectorSize,
		cornerRadius = CornerRadius(16f),
		style = Stroke(outlineWidth)
	)
	// The white inner outline starts one outline width in from the dark one and uses the size from
	// inset(doubleOutline).
	drawRoundRect(
		color = Color.White,
		topLeft = topLeft + Offset(outlineWidth, outlineWidth),
		size = selectorSize.inset(doubleOutline),
		cornerRadius = CornerRadius(16f),
		style = Stroke(outlineWidth)
	)
}

/**
 * Clamps position to 0..width and returns it as a fraction of width.
 */
internal fun getAlpha(position: Float, width: Float): Float {
	var newPosition = position
	when {
		newPosition < 0f -> newPosition = 0f
		newPosition > width -> newPosition = width
	}
	return newPosition / width
}

/**
 * Inverse of getAlpha: alpha 0.5 on width 300 gives 150, clamped to the strip.
 */
private fun getAlphaPosition(alpha: Float, width: Float): Float {
	val position = alpha * width
	return when {
		position < 0f -> 0f
		position > width -> width
		else -> position
	}
}

/**
 * The left edge maps to hue 360 and the right edge to 0, and positions outside the strip are
 * clamped first.
 */
internal fun getHue(position: Float, width: Float): Pair<Float, Float> {
	var newPosition = position
	when {
		newPosition < 0f -> newPosition = 0f
		newPosition > width -> newPosition = width
	}
	newPosition = newPosition.coerceIn(0f, width)
	val hue = ((360f - newPosition * 360f / width))
		.let {
			when {
				it < 0f -> 0f
				it > 360.0 -> 360f
				else -> it
			}
		}
	return newPosition to hue
}

/**
 * Inverse of getHue, with the result clamped to 0..width.
 */
private fun getHuePosition(hue: Float, width: Float): Float {
	val position = (1f - hue / 360f) * width
	return when {
		position < 0f -> 0f
		position > width -> width
		else -> position
	}
}

/**
 * Alpha 0.5 gives 127.5, which rounds to "128".
 */
private fun getAlphaStringValue(alpha: Float): String =
	(alpha * 255f).roundToInt().toString()

/**
 * Color.hsv is called without alpha, so the default applies. The first two characters of
 * toHexString's result are dropped before it goes into the hex field, which holds at most six.
 */
private fun getHexStringValue(hue: Float, saturation: Float, value: Float): String =
	Color.hsv(hue, saturation, value)
		.toHexString()
		.drop(2)

/**
 * These stops are spread evenly from left to right across the hue strip by horizontalGradient.
 */
private fun getHueColors(): List<Color> = listOf(
	Color(0xffff0040),
	Color(0xffff00ff),
	Color(0xff8000ff),
	Color(0xff0000ff),
	Color(0xff0080ff),
	Color(0xff00ffff),
	Color(0xff00ff80),
	Color(0xff00ff00),
	Color(0xff80ff00),
	Color(0xffffff00),
	Color(0xffff8000),
	Color(0xffff0000)
)

/**
 * Maps saturation to x and brightness to y, with full brightness at the top: saturation 0.25 and
 * brightness 0.75 on a 200×100 canvas give (50, 25). The destructured width and height variables
 * are reused to hold the clamped coordinates.
 */
private fun getSaturationPosition(
	saturation: Float,
	value: Float,
	size: Size,
): Offset {
	var (width, height) = size
	val x = saturation * width
	val y = (1f - value) * height

	when {
		x < 0f -> width = 0f
		x > width -> width = width
		else -> width = x
	}
	when {
		y < 0f -> height = 0f
		y > height -> height = height
		else -> height = y
	}
	return Offset(width, height)
}

/**
 * Inverse of getSaturationPosition: offset (50, 25) on 200×100 gives saturation 0.25 and
 * brightness 0.75. An offset past the bottom-left corner, such as (-10, 120), clamps to saturation
 * 0 and brightness 0.
 */
internal fun getSaturationValue(offset: Offset, size: Size): Pair<Float, Float> {
	val width = size.width
	val height = size.height
	var x = offset.x
	var y = offset.y
	when {
		x < 0f -> x = 0f
		x > width -> x = width
	}
	when {
		y < 0f -> y = 0f
		y > height -> y = height
	}
	val coercedX = x.coerceIn(0f, width)
	val coercedY = y.coerceIn(0f, height)
	var saturation = (1f / width * coercedX)
	var value = (1f - (1f / height) * coercedY)
	when {
		saturation < 0f -> saturation = 0f
		saturation > 1.0 -> saturation = 1f
	}
	when {
		value < 0f -> value = 0f
		value > 1.0 -> value = 1f
	}
	return saturation.coerceIn(0f, 1f) to value.coerceIn(0f, 1f)
}
