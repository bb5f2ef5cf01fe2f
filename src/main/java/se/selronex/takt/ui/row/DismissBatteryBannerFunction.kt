package se.selronex.takt.ui.row

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to RowViewModel.dismissBatteryBanner; invoking it calls that method on the bound
 * view model.
 */
private class DismissBatteryBannerFunction(viewModel: RowViewModel) :
    FunctionReferenceImpl(0, viewModel, RowViewModel::class.java, "dismissBatteryBanner", "dismissBatteryBanner()V", 0),
    Function0<Unit> {
    override fun invoke() = (receiver as RowViewModel).dismissBatteryBanner()
}
