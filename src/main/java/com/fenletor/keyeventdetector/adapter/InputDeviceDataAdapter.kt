package com.fenletor.keyeventdetector.adapter

import android.support.v7.widget.RecyclerView
import android.view.InputDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.fenletor.keyeventdetector.R

class InputDeviceDataAdapter(private var dataSet: Array<InputDevice>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed only so
        // the row's layout params resolve.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.viewgroup_device, parent, false)
        return InputDeviceViewHolder(view)
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int = dataSet.count()

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Get element from your dataset at this position and replace the
        // contents of the view with that element
        val item = getItem(position)
        item?.also {
            // Only this holder type is created here, so the check always passes.
            if (holder is InputDeviceViewHolder) {
                holder.name.text = it.name
            }
        }
    }

    /**
     * Any position outside 0 until count gives null, and the bound row keeps its earlier text.
     */
    private fun getItem(position: Int): InputDevice? = when {
        position >= 0 && !dataSet.isEmpty() && position < dataSet.count() -> dataSet[position]
        else -> null
    }

    fun setDataSet(dataSet: Array<InputDevice>) {
        // Swaps the reference only; nothing here triggers a rebind.
        this.dataSet = dataSet
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    class InputDeviceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.textView_device_name)
    }
}
