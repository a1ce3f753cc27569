/*
 * Shows the More tab as a vertical list of menu rows (shop, settings, help, imprint, about). A tap
 * on a row's end action goes through MorePresenter, which calls one of the open methods here to
 * start the matching activity. The fragment creates the presenter in onCreate, attaches itself in
 * onActivityCreated and detaches in onDestroy. While attached, the presenter calls onDevicesSynced
 * on a ResetEvent, which rebuilds the list. Rows are always rebuilt from scratch, and the shop row
 * appears only while the presenter reports a shop as available.
 */
package com.bosch.ebike.app.ui.more

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.bosch.ebike.R
import com.bosch.ebike.app.common.AppServices
import com.bosch.ebike.app.common.base.AnalyticsFragment
import com.bosch.ebike.app.common.ui.details.DetailsListItem
import com.bosch.ebike.app.ui.legal.ImprintActivity
import com.bosch.ebike.app.ui.settings.SettingsActivity
import com.bosch.ebike.app.ui.settings.general.AboutActivity
import com.bosch.ebike.app.ui.settings.general.help.HelpActivity
import com.bosch.ebike.app.ui.shop.ShopActivity

class MoreFragment : AnalyticsFragment(), MoreView {

    private lateinit var presenter: MorePresenter
    /**
     * Null until onCreateView runs; rebuildMenu uses safe calls, so a rebuild before the view
     * exists adds nothing.
     */
    private var menuLayout: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built from shared AppServices instances in the constructor's order: settings store,
        // event bus, then system sync.
        presenter = MorePresenter(
                AppServices.getInstance().settingsStore,
                AppServices.getInstance().eventBus,
                AppServices.getInstance().systemSync
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.activity_more_fragment, container, false)
        menuLayout = view.findViewById<LinearLayout>(R.id.more_layout)
        // Runs before the presenter is attached; isShopAvailable does not use the view, so the
        // shop check still works here.
        rebuildMenu()
        return view
    }

    private fun rebuildMenu() {
        // Cleared first so that a rebuild after a sync does not duplicate rows.
        menuLayout?.removeAllViews()

        // Screen order follows menuItemTypes, and the index i rather than the type is what
        // DetailsListItem receives.
        for (i in menuItemTypes.indices) {
            val menuItem = createMenuItem(i)

            if (menuItem != null) {
                menuLayout?.addView(menuItem)
            }
        }
    }

    /**
     * Returns null only for the shop row when no shop is available; with no shop, index 0 is
     * skipped and four rows remain.
     */
    fun createMenuItem(i: Int): View? {
        // don't show shop menu option if there is no shop
        if (!presenter.isShopAvailable() && menuItemTypes[i] == TYPE_SHOP) {
            return null
        }
        val detailsListItem = DetailsListItem(context, i)

        // A type outside the five constants reaches the else branch and throws
        // IllegalArgumentException.
        when (menuItemTypes[i]) {
            TYPE_SETTINGS -> setupSettingsItem(detailsListItem)
            TYPE_HELP -> setupHelpItem(detailsListItem)
            TYPE_IMPRINT -> setupImprintItem(detailsListItem)
            TYPE_ABOUT -> setupAboutItem(detailsListItem)
            TYPE_SHOP -> setupShopItem(detailsListItem)
            else -> throw IllegalArgumentException("Unknown menu item: $i")
        }
        return detailsListItem.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // From here until onDestroy the presenter holds this view and is registered on the event
        // bus.
        presenter.attach(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detach()
    }

    override fun openSettings() {
        startActivity(Intent(context, SettingsActivity::class.java))
    }

    override fun openHelp() {
        // context!! throws if the fragment is no longer attached to a context.
        startActivity(HelpActivity.newIntent(context!!))
    }

    override fun openImprint() {
        startActivity(Intent(context, ImprintActivity::class.java))
    }

    override fun openAbout() {
        startActivity(Intent(context, AboutActivity::class.java))
    }

    override fun openShop() {
        val intent = Intent(context, ShopActivity::class.java)
        // Started from the host activity, so the host's onActivityResult receives
        // REQUEST_OPEN_SHOP, not this fragment's.
        activity?.startActivityForResult(intent, REQUEST_OPEN_SHOP)
    }

    override fun onDevicesSynced() {
        // Re-evaluates shop availability after a reset, so the shop row can appear or disappear.
        rebuildMenu()
    }

    private fun setupSettingsItem(detailsListItem: DetailsListItem) {
        detailsListItem.setPrimaryText(R.string.general_settings)
        detailsListItem.setStartIcon(R.drawable.icon_more_settings)
        // The tap is routed through the presenter, which calls openSettings only while a view is
        // attached; the other setup methods follow the same pattern.
        detailsListItem.setEndAction(R.drawable.icon_arrow_right, View.OnClickListener { presenter.showSettings() })
    }

    private fun setupHelpItem(detailsListItem: DetailsListItem) {
        detailsListItem.setPrimaryText(R.string.general_help)
        detailsListItem.setStartIcon(R.drawable.icon_more_help)
        detailsListItem.setEndAction(R.drawable.icon_arrow_right, View.OnClickListener { presenter.showHelp() })
    }

    private fun setupImprintItem(detailsListItem: DetailsListItem) {
        detailsListItem.setPrimaryText(R.string.general_imprint)
        detailsListItem.setStartIcon(R.drawable.icon_more_imprint)
        detailsListItem.setEndAction(R.drawable.icon_arrow_right, View.OnClickListener { presenter.showImprint() })
    }

    private fun setupAboutItem(detailsListItem: DetailsListItem) {
        detailsListItem.setPrimaryText(R.string.general_about)
        detailsListItem.setStartIcon(R.drawable.icon_info)
        detailsListItem.setEndAction(R.drawable.icon_arrow_right, View.OnClickListener { presenter.showAbout() })
    }

    private fun setupShopItem(detailsListItem: DetailsListItem) {
        detailsListItem.setPrimaryText(R.string.general_shop)
        detailsListItem.setStartIcon(R.drawable.icon_more_shop)
        detailsListItem.setEndAction(R.drawable.icon_arrow_right, View.OnClickListener { presenter.showShop() })
    }

    companion object {

        /**
         * These values only tell row types apart; their order on screen comes from menuItemTypes.
         */
        private const val TYPE_SHOP = 1
        private const val TYPE_SETTINGS = 2
        private const val TYPE_HELP = 3
        private const val TYPE_IMPRINT = 4
        private const val TYPE_ABOUT = 5

        private const val REQUEST_OPEN_SHOP = 2304

        private val menuItemTypes = intArrayOf(
                TYPE_SHOP,
                TYPE_SETTINGS,
                TYPE_HELP,
                TYPE_IMPRINT,
                TYPE_ABOUT
        )

        @JvmStatic
        fun newInstance(): MoreFragment {
            return MoreFragment()
        }
    }
}
