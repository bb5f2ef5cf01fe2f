package se.selronex.takt.ui.row

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to RowViewModel.abandon; invoking it calls that method on the bound view model.
 */
private class AbandonFunction(viewModel: RowViewModel) :
    FunctionReferenceImpl(0, viewModel, RowViewModel::class.java, "abandon", "abandon()V", 0),
    Function0<Unit> {
    override fun invoke() = (receiver as RowViewModel).abandon()
}
