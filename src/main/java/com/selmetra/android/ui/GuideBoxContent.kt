/*
 * Renders one guide page per pager page, each with a media area, a title and a body text, read
 * from the observed list of guide items at that page's index. Pages for which the item reports a
 * desktop installation get a styled text chosen by the selected system index, plus a button that
 * calls the view model's shareLink with the given context. Reading the State values inside the
 * pager lambda makes pages recompose when the list or the selection changes.
 */
package com.selmetra.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.selmetra.android.R
import com.selmetra.android.data.GuideItem
import com.selmetra.android.data.GuideMediaType
import com.selmetra.android.ui.theme.appThemeColor1
import com.selmetra.android.ui.theme.isLight

@Composable
internal fun GuideBoxContent(
    box: BoxWithConstraintsScope,
    pagerState: PagerState,
    guideItems: State<List<GuideItem>>,
    viewModel: GuideViewModel,
    context: Context,
    selectedSystemIndex: State<Int>,
) {
    HorizontalPager(pagerState) { page ->
        val item = guideItems.value[page]
        Column(
            modifier = Modifier.height(box.maxHeight - 35.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Any media type other than IMAGE falls through to the video branch.
            if (item.mediaType == GuideMediaType.IMAGE) {
                AsyncImage(
                    modifier = Modifier.weight(1f),
                    model = if (isLight(MaterialTheme.colorScheme)) item.mediaUrlString else item.darkMediaUrlString,
                    error = painterResource(id = R.drawable.error),
                    contentDescription = "Image"
                )
            } else {
                VideoPlayer(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    videoUrl = item.mediaUrlString,
                    darkVideoUrl = item.darkMediaUrlString,
                    playing = page == pagerState.currentPage,
                )
            }
            Text(
                text = item.title,
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.titleLarge
            )
            if (item.isDesktopInstallation()) {
                // Index 1 selects the macOS strings, and every other value, including 0, selects
                // the Windows strings.
                val text = if (selectedSystemIndex.value == 1) {
                    buildAnnotatedString {
                        append(stringResource(R.string.guide1_description_macos1))
                        // Only the literal text between the two string resources is tinted with
                        // appThemeColor1.
                        withStyle(style = SpanStyle(color = appThemeColor1)) {
                            append("short.example/dl")
                        }
                        append(stringResource(R.string.guide1_description_macos2))
                    }
                } else {
                    buildAnnotatedString {
                        append(stringResource(R.string.guide1_description_windows1))
                        withStyle(style = SpanStyle(color = appThemeColor1)) {
                            append("short.example/dl")
                        }
                        append(stringResource(id = R.string.guide1_description_windows2))
                    }
                }
                Text(
                    text = text,
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodyLarge
                )
                // Keying remember on the view model and context keeps the same click lambda across
                // recompositions until either of them changes.
                val onClick = remember(viewModel, context) {
                    { viewModel.shareLink(context) }
                }
                Button(
                    onClick = onClick
                ) {
                    Text(text = stringResource(R.string.share_link))
                }
            } else {
                // Items without a desktop installation show their own description and no share
                // button.
                Text(
                    text = item.description,
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
    }
}
