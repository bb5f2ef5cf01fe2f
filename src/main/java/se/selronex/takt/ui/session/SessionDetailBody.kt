/*
 * Renders one session's detail screen as a Compose body that is invoked with the scaffold's inner
 * padding. Its State parameters are read through .value during composition, so changes to uiState,
 * meta, chart or stravaState recompose it. With no detail loaded it shows either a not-found
 * message with a back button or a blank column. Otherwise it stacks cards in one scrolling column:
 * boat and notes, summary, optional track, chart, sections and actions. Edits and Strava clicks go
 * to the view models, and delete only raises a flag.
 */
package se.selronex.takt.ui.session

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp
import se.selronex.takt.R
import se.selronex.takt.core.erg.ErgKind

/**
 * Every dependency comes in through the constructor, so invoke needs only the padding and can be
 * called like a composable function.
 */
internal class SessionDetailBody(private val detail: DetailState?, private val uiState: State<DetailUiState>, private val onBack: () -> Unit, private val viewModel: SessionDetailViewModel, private val renderMap: Boolean, private val erg: Boolean, private val export: ExportActions, private val stravaVisible: Boolean, private val confirming: MutableState<Boolean>, private val strava: StravaViewModel?, private val stravaState: State<StravaUiState>, private val context: Context, private val meta: State<SessionMeta>, private val chart: State<ChartData?>) {
  @Composable
  operator fun invoke(innerPadding: PaddingValues) {
    // Only a NotFound state gets the message. Any other state with null detail gets an empty
    // column that still fills the padded area.
    if (detail == null) {
      if (uiState.value is DetailUiState.NotFound) {
        Column(
          modifier = Modifier
            .padding(innerPadding)
            .fillMaxSize()
            .padding(16.dp),
          verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
          Text(text = stringResource(R.string.session_not_found))
          Button(onClick = onBack) {
            Text(text = stringResource(R.string.action_back))
          }
        }
      } else {
        Column(modifier = Modifier.padding(innerPadding).fillMaxSize()) {}
      }
      // Returning here keeps the code below from running without a detail, and that code relies on
      // detail being smart-cast to non-null.
      return
    }
    // The outer padding is applied before scrolling so content stays clear of the scaffold's bars.
    // The inner 16 dp comes after verticalScroll, so it scrolls along with the cards.
    Column(
      modifier = Modifier
        .padding(innerPadding)
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
      BoatCard(
        meta = meta.value,
        onBoatChange = viewModel::setBoat,
        onNotesChange = viewModel::setNotes,
      )
      val session = detail.session
      // When there is no chart data, avgPowerW is passed as null.
      Summary(session = session, avgPowerW = chart.value?.avgPowerW)
      // mapCardShown decides this and also receives whether the code is composing in inspection
      // mode.
      if (mapCardShown(session, renderMap, LocalInspectionMode.current)) {
        SectionCard(title = stringResource(R.string.session_section_track)) {
          sectionTrackContent(detail)
        }
      }
      // With no chart data, no chart is drawn. Only bike ergs label the split lane per 1000 m.
      chart.value?.let { data ->
        SessionChart(
          rate = data.rate,
          heartRate = data.heartRate,
          split = data.split,
          blocks = data.blocks,
          power = data.power,
          bike = detail.session.ergKind == ErgKind.BIKE,
        )
      }
      // Erg sessions skip the chart and splits sections, and GPX export is not offered for them.
      if (!erg) {
        SectionCard(title = stringResource(R.string.session_section_chart)) {
          sectionChartContent(detail)
        }
      }
      SectionCard(title = stringResource(R.string.session_section_pieces)) {
        sectionPiecesContent(detail)
      }
      if (!erg) {
        SectionCard(title = stringResource(R.string.session_section_splits)) {
          sectionSplitsContent(detail)
        }
      }
      SessionActions(
        onGpx = export.saveGpx,
        onTcx = export.saveTcx,
        onDelete = { confirming.value = true },
        onShareGpx = export.shareGpx,
        onShareTcx = export.shareTcx,
        gpxEnabled = true,
        tcxEnabled = true,
        gpxOffered = !erg,
        stravaLabel = if (stravaVisible) stringResource(
          when (stravaState.value.button) {
            // Each button state picks its own label. When stravaVisible is false, the label is
            // null.
            StravaButton.Connect -> R.string.session_strava_connect
            StravaButton.Upload -> R.string.session_strava_upload
            StravaButton.Uploaded -> R.string.session_strava_uploaded
          }
        ) else null,
        stravaEnabled = stravaState.value.button != StravaButton.Uploaded && !stravaState.value.uploading,
        onStrava = {
          strava?.let {
            // With no strava view model the click does nothing. The button is also disabled once
            // uploaded or while an upload is running.
            when (stravaState.value.button) {
              // Connect hands the returned URL to launchStravaConnect with this screen's context.
              StravaButton.Connect -> it.connect { url ->
                launchStravaConnect(
                  context,
                  url
                )
              }
              // Upload receives viewModel::flush as its argument.
              StravaButton.Upload -> it.upload(viewModel::flush)
              StravaButton.Uploaded -> Unit
            }
          }
        },
      )
    }
  }
}
