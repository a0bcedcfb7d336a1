/*
 * Shows a list of strings in a RecyclerView, one zone_viewpager_item per entry, with the text in
 * its label view.
 */
package it.norrezo.android.parkappy

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ZoneListAdapter: RecyclerView.Adapter<ZoneListAdapter.ZoneViewHolder>() {

    private var items: ArrayList<String>? = null

    /**
     * Keeps the given list itself, not a copy, and redraws every row; passing null leaves zero
     * rows.
     */
    fun setItems(newItems: ArrayList<String>?) {
        items = newItems
        this.notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ZoneViewHolder {
        val adapterLayout = LayoutInflater.from(parent.context).inflate(
            R.layout.zone_viewpager_item, parent, false
        )
        return ZoneViewHolder(adapterLayout)
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: ZoneViewHolder, position: Int) {
        // The label is looked up on every bind, because the holder stores no view references.
        val label = holder.itemView.findViewById<TextView>(R.id.label)
        label.text = items?.get(position)
    }

    class ZoneViewHolder(view: View): RecyclerView.ViewHolder(view) { }
}
