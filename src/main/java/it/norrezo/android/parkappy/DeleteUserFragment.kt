/*
 * Lets a user delete their account in two stages: on view creation it fetches which services the
 * account is linked to, and the swipe button becomes usable only once that list produces a
 * description. Swiping opens a confirmation dialog, and each text result from the activity-scoped
 * DeleteUserViewModel is compared with the delete word: a match sends the deleteUser request, and
 * anything else reopens the dialog. Both requests go through one fragment-scoped ApiViewModel,
 * whose single observer tells the replies apart by action prefix. The shared progressDialog field
 * is shown before each request and dismissed by whichever reply arrives, and a successful deletion
 * ends the activity with RESULT_OK.
 */
package it.norrezo.android.parkappy

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.stfalcon.swipeablebutton.SwipeableButton
import dialog.ConfirmDeleteDialog
import it.norrezo.android.appengine.library.apiclient.ResponseType
import it.norrezo.android.appengine.library.common.showProgressDialog
import it.norrezo.android.parkappy.model.api.DeleteUser
import it.norrezo.android.parkappy.model.api.UserServices
import response.ApiResponse
import response.ApiResponseData
import app.parking.util.ApiViewModel
import app.parking.util.DeleteUserViewModel
import java.util.Timer
import java.util.TimerTask

class DeleteUserFragment: Fragment() {

    private lateinit var swipeButton: SwipeableButton
    lateinit var description: TextView

    private var userViewModel: ApiViewModel? = null
    private var confirmDialog: ConfirmDeleteDialog? = null
    private var deleteViewModel: DeleteUserViewModel? = null
    /**
     * Shared by both requests: set when a progress dialog is shown, and reset to null by each
     * reply handler after dismissal, so a later dismiss call does nothing.
     */
    var progressDialog: AlertDialog? = null

    private val logTag = "DeleteUserFragment"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment

        val view = inflater.inflate(R.layout.fragment_delete_user, container, false)
        swipeButton = view.findViewById(R.id.delete_user)
        // Stays disabled until showDeleteDescription or describeServices runs; an empty service
        // list, or a single service other than parkappy, never enables it.
        swipeButton.isEnabled = false
        description = view.findViewById(R.id.description)

        swipeButton.setOnSwipedOnListener {
            // The view model and its observer are set up on the first swipe only, so later swipes
            // reuse that one observer instead of stacking duplicates, while each swipe still opens
            // a new dialog below.
            if (deleteViewModel == null) {
                deleteViewModel = ViewModelProvider(requireActivity()).get(
                        DeleteUserViewModel::class.java)
                deleteViewModel?.deleteResult()?.observe(viewLifecycleOwner, Observer { result ->
                    swipeButton.setCheckedAnimated(false)
                    result?.let {
                        // The comparison ignores letter case, so typed text equal to
                        // R.string.delete in any mix of upper and lower case starts the deletion.
                        if (result.uppercase() == getString(R.string.delete).uppercase()) {
                            progressDialog = showProgressDialog(requireContext())

                            userViewModel?.request(
                                "deleteUser",
                                DeleteUser::class.java,
                                ResponseType.JSON
                            )
                            // Leaves the let block, so the retry dialog below is not shown after a
                            // matching result.
                            return@let
                        }
                        // Confirmation text did not match: show the confirmation dialog again
                        val timer = Timer()
                        timer.schedule(object : TimerTask() {
                            override fun run() {
                                // Cancelling the timer inside its only task lets this run finish
                                // and then ends the timer's thread.
                                timer.cancel()
                                // The TimerTask runs on the timer's background thread, so the
                                // dialog is shown through the UI thread 300 ms after the mismatch.
                                requireActivity().runOnUiThread {
                                    confirmDialog = ConfirmDeleteDialog()
                                    confirmDialog?.show(
                                        requireActivity().supportFragmentManager, "ConfirmUserDel"
                                    )
                                }
                            }
                        }, 300L)
                    }
                })
            }
            confirmDialog = ConfirmDeleteDialog()
            confirmDialog?.show(requireActivity().supportFragmentManager, "ConfirmUserDel")
        }
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val parent = activity ?: return
        parent.viewModelStore.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (userViewModel == null)
            // Scoped to this fragment, whereas DeleteUserViewModel is scoped to the activity.
            userViewModel = ViewModelProvider(this).get(ApiViewModel::class.java)

        // One observer handles both the userServices and deleteUser replies; replies with data
        // whose action starts with neither prefix are ignored.
        userViewModel?.results?.observe(viewLifecycleOwner, { result ->
            result.data?.let { data ->
                if (data is ApiResponseData) {
                    if (data.status == "ok") {
                        if (result.action.startsWith("userServices")) {
                            progressDialog?.dismiss()
                            progressDialog = null

                            val services = data as? UserServices?
                            services?.services?.let { userServices ->
                                Log.d(logTag, "user services $userServices")
                                // Exactly one service, named parkappy, gets the plain confirmation
                                // text, and a list of two or more goes to describeServices; an
                                // empty list or a single other service leaves the text and the
                                // disabled button unchanged.
                                if (userServices.size == 1 &&
                                    userServices.contains("parkappy")) {
                                    showDeleteDescription()
                                }
                                else if (userServices.size > 1) {
                                    describeServices(userServices)
                                }
                            }
                        }
                    } else {
                        if (result.action.startsWith("userServices")) {
                            progressDialog?.dismiss()
                            progressDialog = null

                            showErrorDialog(result.error ?: getString(R.string.error_generic))
                        }
                    }
                }
                else if (data is ApiResponse) {
                    if (data.status == "ok") {
                        if (result.action.startsWith("deleteUser")) {
                            progressDialog?.dismiss()
                            progressDialog = null

                            // An empty Intent is returned with RESULT_OK to whichever activity
                            // started this one for a result, and then the screen closes.
                            val serviceStatus = Intent()
                            requireActivity().setResult(Activity.RESULT_OK, serviceStatus)

                            requireActivity().finish()
                        }
                    } else {
                        if (result.action.startsWith("deleteUser")) {
                            progressDialog?.dismiss()
                            progressDialog = null

                            showErrorDialog(result.error ?: getString(R.string.error_generic))
                        }
                    }
                }
            } ?: run {
                // With no data, an error (if present) closes the progress dialog and is shown
                // whatever the action; with neither data nor error nothing happens and the
                // progress dialog stays open.
                result.error?.let { error ->
                    progressDialog?.dismiss()
                    progressDialog = null

                    showErrorDialog(error)
                }
            }
        })

        // Get user services information
        requestUserServices()
    }

    /**
     * Shows the progress dialog at once, then issues the request from the timer's thread 300 ms
     * later; the reply reaches the observer registered in onViewCreated just before this call.
     */
    private fun requestUserServices() {
        val ctx = requireContext()
        progressDialog = showProgressDialog(ctx)
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                userViewModel?.request(
                    "userServices",
                    UserServices::class.java,
                    ResponseType.JSON,
                    appname = "appyservices"
                )
                timer.cancel()
            }
        }, 300L)
    }

    private fun showErrorDialog(err: Any) {
        // A String is shown as given, an Int is treated as a string resource id, and any other
        // type falls back to the generic error text.
        var errorMessage: String = when (err) {
            is String -> {
                err
            }
            is Int -> {
                resources.getString(err)
            }
            else -> {
                resources.getString(R.string.error_generic)
            }
        }
        // No dialog is built while the fragment has no context.
        context?.let { ctx ->
            AlertDialog.Builder(ctx)
                .setMessage(errorMessage)
                .setCancelable(true)
                .setNegativeButton(R.string.ok_label) { di, i -> ignoreDialogClick(di, i) }
                .show()
        }
    }

    /**
     * Does nothing; the AlertDialog dismisses itself when its button is pressed.
     */
    private fun ignoreDialogClick(dialog: DialogInterface, i: Int) { }

    /**
     * Builds the multi-service warning: each linked service except parkappy adds its localized
     * name and a delete notice, both looked up by resource name at runtime. A service code with no
     * matching string resource makes getIdentifier return 0 and getString throw.
     */
    private fun describeServices(userServices: List<String>) {
        // Build the message listing the other services linked to the account
        var exceptions = ""
        var ticketServiceAdded = false
        userServices.forEach {
            if (it != "parkappy") {
                if (it == "ticketappy" || it == "atac") {
                    // Only the first of ticketappy and atac is listed
                    if (!ticketServiceAdded) {
                        // For ["parkappy", "atac", "ticketappy"], atac sets the flag, so
                        // ticketappy adds nothing.
                        ticketServiceAdded = true

                        val serviceName = getString(resources.getIdentifier(
                            it, "string", requireActivity().packageName))
                        // The notice key comes from the localized display name rather than the
                        // service code, so a name that resolves to "Atac" looks up
                        // atac_delete_notice.
                        val additionalText = getString(resources.getIdentifier(
                            "${serviceName.lowercase()}_delete_notice",
                            "string", requireActivity().packageName))
                        exceptions += "\n$serviceName\n$additionalText"
                    }
                }
                else {
                    val serviceName = getString(resources.getIdentifier(
                        it, "string", requireActivity().packageName))
                    val additionalText = getString(resources.getIdentifier(
                        "${serviceName.lowercase()}_delete_notice",
                        "string", requireActivity().packageName))
                    exceptions += "\n$serviceName\n$additionalText"
                }
            }
        }
        // The intro text comes first, then "\nName\nNotice" for each listed service, then the
        // continuation text.
        val messageBody = "${getString(R.string.confirm_account_deletion_multiple_services)}$exceptions${getString(R.string.confirm_account_deletion_multiple_services_continuation)}"
        val spannableMessage = SpannableStringBuilder(messageBody)
        val boldSpan = StyleSpan(Typeface.BOLD)
        val shrinkSpan = RelativeSizeSpan(0.85f)
        // The second pass styles the entries. It walks every non-parkappy service again, including
        // a ticket service left out above, and skips any whose name or notice is not found in the
        // body.
        userServices.forEach {
            if (it != "parkappy") {
                val serviceName = getString(resources.getIdentifier(
                    it, "string", requireActivity().packageName))
                val additionalText = getString(resources.getIdentifier(
                    "${serviceName.lowercase()}_delete_notice",
                    "string", requireActivity().packageName))
                // indexOf finds the first occurrence anywhere in the body, so if a name also
                // appears in the intro text, the bold style lands there instead of on the list
                // entry.
                val serviceNameIndex = messageBody.indexOf(serviceName)
                val additionalTextIndex = messageBody.indexOf(additionalText)
                if (serviceNameIndex < 0 || additionalTextIndex < 0) return@forEach
                // A new span object is made for each range, because setting the same span instance
                // again on a Spannable moves it rather than adding a second copy.
                spannableMessage.setSpan(
                    StyleSpan(boldSpan.style),
                    serviceNameIndex,
                    serviceNameIndex + serviceName.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableMessage.setSpan(
                    RelativeSizeSpan(shrinkSpan.sizeChange),
                    additionalTextIndex,
                    additionalTextIndex + additionalText.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        description.text = spannableMessage
        swipeButton.isEnabled = true
    }

    /**
     * Single-service case: plain confirmation text, after which the swipe button becomes usable.
     */
    private fun showDeleteDescription() {
        description.text = getString(R.string.confirm_account_deletion)
        swipeButton.isEnabled = true
    }
}
