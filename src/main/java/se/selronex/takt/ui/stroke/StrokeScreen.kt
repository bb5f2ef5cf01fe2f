/*
 * Renders the stroke-data screen: a header with a back button and page titles, a horizontal pager
 * whose pages are drawn by StrokePageContent, and a row of indicator dots. The pager state is the
 * one piece of state shared across the screen. The titles and the dots both read its currentPage
 * to choose between accent and faded colours, so they follow swipes without any state of their
 * own. Profile data passes from the caller into every pager page, falling back to a synthetic
 * sample that also turns on the example label.
 */
package se.selronex.takt.ui.stroke

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import se.selronex.takt.R
import se.selronex.takt.core.stroke.StrokeProfiles
import se.selronex.takt.core.stroke.SyntheticStroke
import se.selronex.takt.ui.ImmersiveSystemBars
import se.selronex.takt.ui.row.KeepScreenOn
import se.selronex.takt.ui.theme.RowPalette

// Alpha for unselected titles and page indicators, a faded label.
private const val INACTIVE_ALPHA = 0.4f

/**
 * Derived from the StrokePage entries, so the pager and the dot row always agree on the page
 * count.
 */
private val PAGE_COUNT = StrokePage.entries.size

/**
 * The stroke-data screen: swipeable pages with their titles in a header row
 * and indicator dots below.
 *
 * Immersive mode hides the system bars, so this page insets itself.
 *
 * When [hasProfiles] is false or [profiles] is null, this shows the
 * SyntheticStroke example instead, always labelled as an example.
 */
@Composable
fun StrokeScreen(
    onBack: () -> Unit,
    profiles: StrokeProfiles?,
    hasProfiles: Boolean,
    palette: RowPalette,
) {
    // Remembered once and built lazily: only needed when no real profiles are shown.
    val example = remember { lazy { SyntheticStroke.sampleProfiles() } }
    // The hasProfiles flag wins over the argument: a non-null profiles is still ignored when
    // hasProfiles is false.
    val shownProfiles: StrokeProfiles? = if (hasProfiles) profiles else null
    val isExample = shownProfiles == null
    // The elvis operator only reads example.value when no real profiles are shown, so the sample
    // is built the first time it is needed and then reused across recompositions.
    val source = shownProfiles ?: example.value

    // Passed as a lambda because the pager asks for the count on demand; here it is a constant.
    val pagerState = rememberPagerState(pageCount = { PAGE_COUNT })

    KeepScreenOn(false)
    ImmersiveSystemBars()

    // The background comes before the inset paddings, so it fills the area behind the cutout and
    // system bars while the content stays clear of them.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(palette.background)
                .displayCutoutPadding()
                .statusBarsPadding()
                .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header row: back arrow, page titles, then the example label at the end.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            IconButton(
                onClick = onBack,
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.stroke_back),
                    tint = palette.value,
                )
            }

            // Titles match pages by fixed indices 0, 1 and 2. Adding or reordering StrokePage
            // entries requires updating these titles, while the dots and the pager adjust on their
            // own.
            PageTitle(
                R.string.stroke_page_live,
                selected = pagerState.currentPage == 0,
                palette = palette,
            )
            PageTitle(
                R.string.stroke_page_last_ten,
                selected = pagerState.currentPage == 1,
                palette = palette,
            )
            PageTitle(
                R.string.stroke_page_raw,
                selected = pagerState.currentPage == 2,
                palette = palette,
            )

            // A weighted empty box takes all spare width, pushing the example label to the far end
            // of the row.
            Box(modifier = Modifier.weight(1f))

            // For example, if hasProfiles is true but profiles is null, the sample is shown and
            // this label appears.
            if (isExample) {
                Text(
                    text = stringResource(R.string.stroke_example),
                    modifier = Modifier.padding(end = 8.dp),
                    color = palette.label,
                    fontSize = 14.sp,
                )
            }
        }

        // Weight 1 gives the pager all the height left between the header and the dot row. Each
        // page is tagged stroke_page_ followed by its index, such as stroke_page_0.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) { page ->
            StrokePageContent(
                StrokePage.entries[page],
                source,
                palette,
                Modifier.fillMaxSize().padding(16.dp).testTag("stroke_page_$page"),
            )
        }

        // Page indicator dots: selected page filled with the accent, others
        // faded, at the bottom of the column.
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // Draws one dot per page; only the dot whose index equals currentPage uses the accent
            // colour.
            repeat(PAGE_COUNT) { index ->
                Box(
                    modifier =
                        Modifier
                            .padding(horizontal = 4.dp)
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(
                                if (pagerState.currentPage == index) {
                                    palette.accent
                                } else {
                                    palette.label.copy(alpha = INACTIVE_ALPHA)
                                },
                            ),
                )
            }
        }
    }
}

/**
 * Shows one page title in accent or faded colour. It has no click handler, so pages change only by
 * swiping.
 */
@Composable
private fun PageTitle(
    @StringRes titleRes: Int,
    selected: Boolean,
    palette: RowPalette,
) {
    val title = stringResource(titleRes)
    Text(
        text = title,
        modifier = Modifier.semantics { this.selected = selected },
        color =
            if (selected) {
                palette.accent
            } else {
                palette.label.copy(
                    alpha = INACTIVE_ALPHA,
                )
            },
        fontSize = 18.sp,
    )
}
