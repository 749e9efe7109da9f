/*
 * Shows a settings page with two checkboxes and a back button, bound to two AppData flags.
 * onViewCreated wires the listeners first, then seeds each box from AppData. A click writes the
 * box's new state back to AppData and, one second later, recreates the host activity.
 */
package com.rallelor.face

import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import com.small.miniface2.R
import kotlinx.android.synthetic.main.menu_layout.*

class MenuFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.menu_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        check.setOnClickListener { view -> onCheckboxClick(view) }
        check1.setOnClickListener { view -> onCheckboxClick(view) }
        back.setOnClickListener {
            activity?.onBackPressed()
        }

        // Setting isChecked in code does not fire the click listeners, so seeding the boxes writes
        // nothing back and schedules no recreate.
        check.isChecked = AppData.getInstance(context).isVideoDownloadEnabled()
        check1.isChecked = AppData.getInstance(context).isLinuxUserAgent()


    }

     // Both listeners route here and view.id picks which flag to write, so the cast to CheckBox
     // holds for either id.
     fun onCheckboxClick(view: View) {
        when (view.id) {

            R.id.check -> {
                AppData.getInstance(context).setVideoDownloadEnabled((view as CheckBox).isChecked)
            }

            R.id.check1 -> {
                AppData.getInstance(context).setLinuxUserAgent((view as CheckBox).isChecked)
            }
        }
        // Runs after either box changes; activity is read when the delay ends, so a fragment
        // already detached by then skips the recreate.
        Handler().postDelayed({ activity?.recreate() }, 1000)
    }

}
