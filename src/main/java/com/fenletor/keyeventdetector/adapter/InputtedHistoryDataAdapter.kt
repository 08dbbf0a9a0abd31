package com.fenletor.keyeventdetector.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.fenletor.keyeventdetector.History
import com.fenletor.keyeventdetector.R

import java.util.Queue

import kotlin.collections.elementAt

/**
 * The queue is kept by reference, so items added or removed elsewhere show up on the next count or
 * bind.
 */
class InputtedHistoryDataAdapter(private var dataSet: Queue<History>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.viewgroup_inputted_history, parent, false)
        return HistoryViewHolder(view)
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int = dataSet.count()

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Get element from your dataset at this position and replace the
        // contents of the view with that element
        val item = getItem(position)
        item?.also {
            if (holder is HistoryViewHolder) {
                holder.detail.text = "${it.time} ${it.device} -> ${it.keyCode}"
            }
        }
    }

    /**
     * Out-of-range positions give null and leave the row's previous text in place.
     */
    private fun getItem(position: Int): History? = when {
        // Positions follow the queue's iteration order, so position 0 is its head; a queue that is
        // not a List is walked step by step on every bind.
        position >= 0 && !dataSet.isEmpty() && position < dataSet.count() -> dataSet.elementAt(position)
        else -> null
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    class HistoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val detail: TextView = view.findViewById(R.id.textView_history_detail)
    }
}
