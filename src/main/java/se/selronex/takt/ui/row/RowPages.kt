package se.selronex.takt.ui.row

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import se.selronex.takt.R
import se.selronex.takt.core.erg.ForceProfiles
import se.selronex.takt.core.erg.ForceUnit
import se.selronex.takt.core.stroke.StrokeProfiles
import se.selronex.takt.ui.erg.ForcePage
import se.selronex.takt.ui.stroke.StrokePage
import se.selronex.takt.ui.stroke.StrokePageContent
import se.selronex.takt.ui.theme.RowPalette

/**
 * Alpha for the dots of pages that are not current.
 */
private const val INACTIVE_ALPHA = 0.4f
private const val RATE_SP = 48

/**
 * Horizontal pager that routes each configured [RowPage] to its content: the tiles and focus
 * slots, the LIVE stroke page with the live rate overlaid top-end, LAST_TEN, or FORCE.
 * Every page sits in a full-size box tagged `row_page_<name>`.
 *
 * @param page the pager state; its settled page marks which page is active.
 * @param pages the ordered pages shown by the pager.
 * @param tiles the content of the TILES page.
 * @param focus the content of the FOCUS page.
 * @param profiles the stroke profiles for the stroke pages; null falls back to empty profiles.
 * @param forceProfiles the force profiles for the FORCE page; null falls back to empty profiles.
 * @param peakForceLbs the peak force in lbs handed to the FORCE page; may be null.
 * @param forceUnit the unit the FORCE page shows force in.
 * @param rate the live rate text drawn on the LIVE page.
 * @param rateColor the colour of the live rate text.
 * @param palette the colours the pages are drawn with.
 */
@Composable
fun RowPager(
    page: PagerState,
    pages: List<RowPage>,
    tiles: @Composable () -> Unit,
    focus: @Composable () -> Unit,
    profiles: StrokeProfiles?,
    forceProfiles: ForceProfiles?,
    peakForceLbs: Double?,
    forceUnit: ForceUnit,
    rate: String,
    rateColor: Color,
    palette: RowPalette,
    modifier: Modifier = Modifier,
) {
    // Empty profiles stand in while no profiles have arrived.
    val emptyProfiles = remember { StrokeProfiles() }
    // Remembered so the fallbacks keep the same instance across recompositions instead of being
    // rebuilt each time.
    val emptyForceProfiles = remember { ForceProfiles() }
    // The pager takes its page count from the state, so that count must not exceed pages.size, or
    // pages[index] throws.
    HorizontalPager(
        state = page,
        modifier = modifier.fillMaxWidth(),
    ) { index ->
        val rowPage = pages[index]
        // The tag comes from the enum name lowercased with Locale.ROOT, so LAST_TEN always gives
        // "row_page_last_ten" whatever the device locale is.
        Box(modifier = Modifier.fillMaxSize().testTag("row_page_" + rowPage.name.lowercase(Locale.ROOT))) {
            when (rowPage) {
                RowPage.TILES -> tiles()
                RowPage.FOCUS -> focus()
                // Both stroke pages share one composable and differ only in the StrokePage they
                // pass.
                RowPage.LIVE, RowPage.LAST_TEN -> {
                    StrokePageContent(
                        page = if (rowPage == RowPage.LIVE) StrokePage.LIVE else StrokePage.LAST_TEN,
                        source = profiles ?: emptyProfiles,
                        palette = palette,
                        modifier = Modifier.fillMaxSize().padding(16.dp),
                        // Only the settled page counts as active.
                        animating = page.settledPage == index,
                    )
                    // The live rate is drawn large in the top-end corner of the LIVE page.
                    if (rowPage == RowPage.LIVE) {
                        // Drawn after the stroke content in the same Box, so the rate sits on top
                        // of it rather than beside it.
                        Text(
                            text = rate,
                            modifier = Modifier.align(Alignment.TopEnd).padding(16.dp).testTag("live_rate"),
                            color = rateColor,
                            fontSize = RATE_SP.sp,
                        )
                    }
                }
                // Uses the same padding and the same settled rule as the stroke pages, so a page
                // swiped past mid-scroll is not treated as active.
                RowPage.FORCE ->
                    ForcePage(
                        profiles = forceProfiles ?: emptyForceProfiles,
                        palette = palette,
                        peakForceLbs = peakForceLbs,
                        forceUnit = forceUnit,
                        modifier = Modifier.fillMaxSize().padding(16.dp),
                        // Settled-state check, like the stroke pages above.
                        settled = page.settledPage == index,
                    )
            }
        }
    }
}

/** Page indicator: one dot per page, the current page's dot in the accent colour and the others
 *  in the faded label colour, on a full-width row with the palette's background. The row's
 *  content description gives the current page number out of the page count. */
@Composable
fun PageDots(
    pageCount: Int,
    currentPage: Int,
    palette: RowPalette,
) {
    // currentPage is zero-based, so it is shifted by one for the spoken label: index 0 of 3 pages
    // reads as page 1 of 3.
    val a11yLabel = stringResource(R.string.row_page_dots, currentPage + 1, pageCount)
    Row(
        modifier = Modifier.fillMaxWidth().background(palette.background).padding(vertical = 6.dp).semantics { contentDescription = a11yLabel },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // A currentPage outside 0 until pageCount highlights no dot, and a pageCount of zero draws
        // an empty row that still carries the label.
        repeat(pageCount) { index ->
            val selected = currentPage == index
            Box(
                modifier =
                    Modifier
                        .padding(horizontal = 4.dp)
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(
                            if (selected) palette.accent else palette.label.copy(alpha = INACTIVE_ALPHA),
                        ),
            )
        }
    }
}
