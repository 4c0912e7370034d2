/*
 * Hosts every overlay in one shared frame. A caller assigns overlayEvent; the fragment then
 * inflates the frame with its header, sets the title from the event, and chooses a content view by
 * the event's type. That view becomes the only child of the scroll view. Both close buttons post
 * CloseOverlay on the EventBus rather than removing the fragment themselves, so dismissal is left
 * to whoever handles that event.
 */
package de.miremex.android.main.overlay

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.TextView

import de.miremex.android.R
import de.miremex.android.main.L
import de.miremex.android.main.events.ShowRateDialog
import de.miremex.android.main.overlay.events.AddNewStation
import de.miremex.android.main.overlay.events.CloseOverlay
import de.miremex.android.main.overlay.events.DeleteUserStation
import de.miremex.android.main.overlay.events.EditSleepTimer
import de.miremex.android.main.overlay.events.OverlayEvent
import de.miremex.android.main.overlay.events.ShowAddNewSound
import de.miremex.android.main.overlay.events.ShowDebugSplashScreen
import de.miremex.android.main.overlay.events.ShowFAQ
import de.miremex.android.main.overlay.events.ShowGetProOverlay
import de.miremex.android.main.overlay.events.ShowLegal
import de.miremex.android.main.overlay.events.ShowTutorial
import de.miremex.android.main.ui.BaseFragment

import org.greenrobot.eventbus.EventBus

class MasterOverlayFragment : BaseFragment() {

    /**
     * Must be assigned before the view is created. onViewCreated reads it for the title and the
     * content choice. A fragment restored by the system has none, so it closes itself.
     */
    lateinit var overlayEvent: OverlayEvent

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_overlay_master, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!::overlayEvent.isInitialized) {
            // popBackStack only schedules the pop. The return below is needed so the code that
            // follows does not read the uninitialized property and throw.
            parentFragmentManager.popBackStack()
            return
        }

        requireView().findViewById<Button>(R.id.btnCloseOverlay).setOnClickListener {
            EventBus.getDefault().post(CloseOverlay())
        }

        requireView().findViewById<ImageButton>(R.id.btnHeaderClose).setOnClickListener {
            EventBus.getDefault().post(CloseOverlay())
        }
        // getText keeps any styling spans in the string resource, where getString would return
        // plain text.
        requireView().findViewById<TextView>(R.id.tvHeaderTitle).text = requireContext().getText(overlayEvent.titleResource)

        // overlayEvent is a mutable lateinit property, so Kotlin cannot smart-cast it here; each
        // branch that needs subtype data casts explicitly.
        when (overlayEvent) {
            is ShowGetProOverlay -> {
                addOverlayContent(GetProVersionOverlayContent(requireContext()).apply { bind((overlayEvent as ShowGetProOverlay).reason) })
            }
            is ShowFAQ -> {
                // FAQ is the only branch that drops the scroll view's left and right padding,
                // which lets its content use the full width; top and bottom padding stay as they
                // are.
                removeScrollPadding()
                addOverlayContent(FAQOverlayContent(requireContext()))
            }
            is AddNewStation -> {
                addOverlayContent(AddStationOverlayContent(requireContext()))
            }
            is ShowAddNewSound -> {
                addOverlayContent(AddSoundOverlayContent(requireContext()))
            }

            is DeleteUserStation -> {
                addOverlayContent(DeleteStationOverlayContent(requireContext()).apply { bind((overlayEvent as DeleteUserStation).station) })
            }
            is EditSleepTimer -> {
                addOverlayContent(SleepTimerOverlayContent(requireContext()))
            }
            is ShowTutorial -> {
                addOverlayContent(TutorialOverlayContent(requireContext()))
            }
            is ShowLegal -> {
                addOverlayContent(LegalInfoOverlayContent(requireContext()).apply { bind((overlayEvent as ShowLegal).legal) })
            }
            is ShowRateDialog -> {
                addOverlayContent(RateUsOverlayContent(requireContext()))
            }
            is ShowDebugSplashScreen -> {
                addOverlayContent(DebugSplashOverlayContent(requireContext()))
            }
            else -> {
                // An event with no branch leaves the scroll view as inflated, showing only the
                // header and title, and just logs an error.
                L.e("No Overlay found for $overlayEvent")
            }
        }
    }

    private fun removeScrollPadding() {
        val scrollView = requireView().findViewById<ScrollView>(R.id.svOverlay)
        scrollView.setPadding(0, scrollView.paddingTop, 0, scrollView.paddingBottom)
    }


    private fun addOverlayContent(view: View) {
        // ScrollView accepts only one direct child, so any earlier content is removed first.
        // Adding a second child would throw IllegalStateException.
        requireView().findViewById<ScrollView>(R.id.svOverlay).removeAllViews()
        requireView().findViewById<ScrollView>(R.id.svOverlay).addView(view)
    }


}
