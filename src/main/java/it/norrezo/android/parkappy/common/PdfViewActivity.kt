/*
 * Displays a PDF file handed over in the launching intent and lets the user save a copy or share
 * it from the menu. onCreate binds the viewer and passes the intent to handleIntent, which stores
 * the File and the suggested name in fields that the save flow and the share action read later.
 * Saving runs in two steps: openSaveDialog asks the system for a target document, and
 * onActivityResult writes the file's bytes to it. Results under the open request code go to
 * loadUri instead of loadFile. onDestroy deletes the file unless the activity is only being
 * recreated for a configuration change.
 */
package it.norrezo.android.parkappy.common

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.github.barteksc.pdfviewer.PDFView
import it.norrezo.android.parkappy.R
import java.io.File

/**
 * This activity shows a PDF file in a PDFView and offers save and share options via its menu
 * @see PDFView
 */
class PdfViewActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before handleIntent runs, so loadFile and loadUri can only be called
     * after that point.
     */
    private lateinit var pdfView: PDFView
    /**
     * Source for display, save and share. It is null when the intent carried no File extra, in
     * which case nothing is shown and the share item does nothing.
     */
    private var pdfFile: File? = null
    private var fileName: String? = null

    private fun handleIntent(intent: Intent) {
        // The safe cast yields null instead of throwing when the extra is missing or is not a
        // File.
        pdfFile = intent.extras?.get(ARGS_FILE) as? File?
        pdfFile?.let { this.loadFile(it) }
        // Used only as the suggested title in the save dialog, so it may be null without affecting
        // display.
        fileName = intent.getStringExtra(ARGS_FILENAME)
    }

    private fun openSaveDialog() {
        // The system picker returns the chosen document URI to onActivityResult under
        // REQUEST_CODE_SAVE, and the bytes are written there.
        val saveIntent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .setType("application/pdf")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_TITLE, fileName)
        startActivityForResult(saveIntent, REQUEST_CODE_SAVE)
    }

    private fun loadFile(file: File) {
        pdfView.apply {
            // Opens on the first page with vertical scrolling. A page that fails to render reports
            // its index in a toast while the other pages still load.
            fromFile(file).password(null).defaultPage(0).enableSwipe(true).swipeHorizontal(false).enableDoubletap(true).onPageError { page, _ -> showError(page) }.load()
        }
    }

    private fun showError(page: Int) {
        Toast.makeText(this, "Error at page: $page", Toast.LENGTH_LONG).show()
    }

    private fun loadUri(uri: Uri?) {
        // Handles documents that come back under REQUEST_CODE_OPEN, with 10 units of spacing
        // between pages.
        pdfView.apply { fromUri(uri).defaultPage(0).spacing(10).load() }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and unknown request codes fall through both branches and are ignored.
        if (requestCode == REQUEST_CODE_OPEN && resultCode == RESULT_OK) {
            data?.let { this.loadUri(it.data) }
        } else if (requestCode == REQUEST_CODE_SAVE && resultCode == RESULT_OK) {
            data?.let {
                // A result with no URI skips the write silently.
                val uri = it.data ?: return@let
                // The whole file is read into memory in one piece, and use closes the stream after
                // the write. A null stream from the resolver throws rather than losing the save
                // quietly.
                contentResolver.openOutputStream(uri)?.use { os ->
                    os.write(pdfFile!!.readBytes())
                } ?: throw IllegalStateException("could not open $uri")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_view)

        pdfView = findViewById(R.id.pdfView)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Runs after pdfView is bound, because loadFile needs the view.
        this.handleIntent(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.activity_pdf_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The file is treated as owned by this activity and is deleted when the activity is
        // destroyed for good, not when it is recreated after a configuration change.
        if (!isChangingConfigurations) pdfFile?.delete()
        pdfFile = null
        fileName = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.save -> this.openSaveDialog()

            R.id.share -> {
                // Sharing happens only when a file is present and readable; otherwise the tap does
                // nothing.
                pdfFile?.apply {
                    takeIf { it.canRead() }?.apply {
                        val shareIntent = Intent(Intent.ACTION_SEND)
                        shareIntent.type = "application/pdf"

                        val subject = resources.getString(R.string.send_invoice)
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
                        shareIntent.putExtra(Intent.EXTRA_TEXT, subject)

                        // The authority must match the FileProvider declared for the app, or
                        // getUriForFile throws IllegalArgumentException.
                        val pdfURI = FileProvider.getUriForFile(
                            this@PdfViewActivity,
                            "it.norrezo.android.parkappy.parkappy_file_provider",
                            this
                        )

                        shareIntent.putExtra(Intent.EXTRA_STREAM, pdfURI)
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                        val chooser = Intent.createChooser(shareIntent, "Share PDF file")
                        // Besides the flag on the intent, read and write access to the URI is
                        // granted explicitly to every package that can handle the chooser.
                        val resInfoList =
                            packageManager.queryIntentActivities(
                                chooser,
                                PackageManager.MATCH_DEFAULT_ONLY
                            )
                        for (resolveInfo in resInfoList) {
                            val packageName = resolveInfo.activityInfo.packageName
                            grantUriPermission(
                                packageName,
                                pdfURI,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            )
                        }

                        startActivity(chooser)
                    }
                }
            }
        }
        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Request codes that tell the two kinds of result apart in onActivityResult.
         */
        private const val REQUEST_CODE_OPEN = 99
        private const val REQUEST_CODE_SAVE = 98

        /**
         * Keys that callers must use when putting the file and its suggested name into the
         * launching intent.
         */
        const val ARGS_FILE = "file"
        const val ARGS_FILENAME = "filename"
    }
}
