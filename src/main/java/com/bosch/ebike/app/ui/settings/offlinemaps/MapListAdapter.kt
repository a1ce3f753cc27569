/*
 * Lists offline map packages in a RecyclerView, one row per package with an optional flag, the
 * localized name, a formatted size and a delete icon. setMaps copies the packages and flag ids
 * into the adapter's own collections and refreshes everything, while removePackage drops one row
 * by code. Each bind stores the package code in the delete icon's tag and attaches the shared
 * click listener, so the listener learns which package was tapped.
 */
package com.bosch.ebike.app.ui.settings.offlinemaps

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bosch.ebike.R
import com.bosch.ebike.app.common.download.OfflinePackageManager
import com.bosch.ebike.app.common.download.model.PackageDownload
import com.bosch.ebike.app.common.util.AppUtils

class MapListAdapter(private val units: Array<String>,
                              private val actionClickListener: View.OnClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * These are the adapter's own copies, so later changes to the caller's list or map do not
     * alter what is shown; flags are keyed by package code.
     */
    private var dataSource = ArrayList<PackageDownload>()
    private val flagsResourceIds = HashMap<String, Int>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemView = inflater.inflate(R.layout.map_list_item, parent, false)
        return MapViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val mapViewHolder = holder as MapViewHolder

        val mapPackage = dataSource[position]
        // The size of this one package, taken as the sum over a one-element list, is formatted
        // with the unit labels.
        val remainingSize = AppUtils.formatFileSize(OfflinePackageManager.sumRemainingBytes(listOf(mapPackage)), units)

        // A package code without a flag entry passes null, and bind then sets no flag.
        mapViewHolder.bind(
                mapPackage,
                position,
                flagsResourceIds[mapPackage.code],
                remainingSize,
                actionClickListener)
    }

    fun setMaps(packages: List<PackageDownload>, flagsResourceIds: HashMap<String, Int>) {
        // Replaces rather than appends; an empty list empties the view.
        dataSource.clear()
        dataSource.addAll(packages)

        this.flagsResourceIds.clear()
        this.flagsResourceIds.putAll(flagsResourceIds)

        notifyDataSetChanged()
    }

    fun removePackage(packageCode: String) {
        var packageToRemove: PackageDownload? = null
        // Only the first package with the code is removed; with no match the list and view stay
        // unchanged.
        for (packageDownload in dataSource) {
            if (packageDownload.code.equals(packageCode)) {
                packageToRemove = packageDownload
                break
            }
        }

        if (packageToRemove != null) {
            dataSource.remove(packageToRemove)
            // Rebinds all rows, so positions and the first-row divider are refreshed.
            notifyDataSetChanged()
        }
    }

    override fun getItemId(position: Int): Long {
        // Ids equal positions, so they shift when a row above is removed.
        return position.toLong()
    }

    private class MapViewHolder(viewItem: View) : RecyclerView.ViewHolder(viewItem) {
        private val primaryText: TextView = viewItem.findViewById(R.id.maps_primary_text)!!
        private val secondaryText: TextView = viewItem.findViewById(R.id.maps_secondary_text)!!
        private val startIconContainer: LinearLayout = viewItem.findViewById(R.id.maps_start_icon_container)!!
        private val startIcon: ImageView = viewItem.findViewById(R.id.maps_start_icon)!!
        private val endIcon: ImageView = viewItem.findViewById(R.id.maps_end_icon)!!
        private val divider: View = viewItem.findViewById(R.id.maps_divider)!!

        fun bind(mapPackage: PackageDownload, position: Int, flagResId: Int?,
                 secondary: String, clickListener: View.OnClickListener) {
            // Only the first row hides its divider.
            if (position == 0) {
                divider.visibility = View.GONE
            }

            primaryText.text = mapPackage.names.getLocalizedName()

            if (flagResId != null) {
                startIcon.setImageResource(flagResId)
                startIconContainer.visibility = View.VISIBLE
            }

            secondaryText.setText(secondary)
            endIcon.visibility = View.VISIBLE
            endIcon.setImageResource(R.drawable.icon_map_delete)
            // The tag carries the package code that the click listener reads.
            endIcon.tag = mapPackage.code
            endIcon.setOnClickListener(clickListener)
        }
    }
}
