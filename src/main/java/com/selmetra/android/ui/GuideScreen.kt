/*
 * Shows a setup guide whose pages come from a GuideViewModel. Picking an operating system in the
 * dropdown changes the selected index, which makes the view model rebuild its guide items.
 * Whenever those items change, the pager jumps back to its first page. View model StateFlows are
 * collected into Compose state that the composables read, and user actions call back into the view
 * model. A dot row under the pager marks the current page, and the close icon pops the navigation
 * stack.
 */
package com.selmetra.android.ui

import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.selmetra.android.ui.theme.darkGuideBackgroundColor
import com.selmetra.android.ui.theme.isLight

@Composable
fun GuideScreen(
    navController: NavController
) { // 新手指南界面
    val context = LocalContext.current
    val dataStore = context.dataStore
    val application = context.applicationContext as Application
    // The factory passes the Application to the view model, so the same instance survives
    // recomposition inside its ViewModelStoreOwner.
    val viewModel: GuideViewModel = viewModel(factory = GuideViewModelFactory(application))
    val selectedSystemIndex by viewModel.selectedSystemIndex.collectAsState()
    val isDropdownExpanded by viewModel.isDropdownExpanded.collectAsState()
    val guideItems by viewModel.guideItems.collectAsState()
    val dropDownItems = listOf("Windows", "macOS")
    // The page count is a lambda that reads guideItems, so the pager's size follows the list each
    // time it changes.
    val pagerState = rememberPagerState(pageCount = { guideItems.size })
    val coroutineScope = rememberCoroutineScope()
    // This runs on first composition and again on every index change, so the items load initially
    // and reload after each dropdown selection.
    LaunchedEffect(selectedSystemIndex) { viewModel.setGuideItems() }
    LaunchedEffect(guideItems) { // 列表变化后先滚动到相邻页，再回到第一页
        // The target is a neighbour of the current page, staying inside the list. For example,
        // with current page 0 and 3 items the target is 1; with current page 2 and 3 items, 3 >=
        // 3, so the target is 1.
        val targetPage = if ((pagerState.currentPage + 1) >= guideItems.size)
            (pagerState.currentPage - 1) else (pagerState.currentPage + 1)
        // Both scrolls run in order in one coroutine, so the pager moves to the neighbour and then
        // settles on page 0. Because the effect is keyed on guideItems, each new list restarts it.
        pagerState.scrollToPage(targetPage)
        pagerState.scrollToPage(0)
    }
    Scaffold { paddingValue ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    if (isLight(MaterialTheme.colorScheme)) Color.White
                    else darkGuideBackgroundColor
                )
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValue)
                    .padding(horizontal = 15.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row( // 顶部栏，显示下拉框和返回图标
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) { // 下拉框
                    // The requested expanded value is ignored; every change request flips the view
                    // model's flag instead.
                    ExposedDropdownMenuBox(
                        expanded = isDropdownExpanded,
                        onExpandedChange = { viewModel.toggleDropdownExpanded() }
                    ) { GuideDropdownContent( // 下拉框内容
                            dropDownItems,
                            viewModel,
                            selectedSystemIndex,
                            isDropdownExpanded,
                            coroutineScope,
                            dataStore
                        )
                    }
                    IconButton(onClick = { navController.popBackStack() } // 返回图标
                    ) { GuideCloseIcon() } // 返回图标内容
                }
                // BoxWithConstraints gives the pager content the incoming size constraints.
                BoxWithConstraints { // 主体内容
                    GuideBoxWithConstraintsContent( // 指南内容，可滑动切换
                        pagerState,
                        guideItems,
                        viewModel,
                        context,
                        selectedSystemIndex
                    )
                }
                Row( // 底部栏，显示当前页所在页
                    modifier = Modifier
                        .height(15.dp)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // There is one dot per guide item. Each dot's colour is recomputed when
                    // currentPage changes, so the highlight follows swipes as well as the
                    // programmatic scrolls above.
                    repeat(guideItems.size) { iteration ->
                        val color = if (pagerState.currentPage == iteration)
                            MaterialTheme.colorScheme.primary // 当前页
                            else if (isLight(MaterialTheme.colorScheme))
                                Color.LightGray else Color.DarkGray // 其他页
                        // Padding comes before clip and background, so the 2dp gap stays
                        // uncoloured around each 10dp circle.
                        Box(
                            modifier = Modifier
                                .padding(2.dp)
                                .clip(CircleShape)
                                .background(color)
                                .size(10.dp) // 设置点的样式，颜色自动切换，会跟随当前页切换
                        )
                    }
                }
            }
        }
    }
}
