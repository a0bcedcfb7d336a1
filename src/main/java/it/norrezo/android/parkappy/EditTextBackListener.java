/*
 * Callback contract that passes an EditTextBackEvent together with a text string to the
 * implementer.
 */
package it.norrezo.android.parkappy;

public interface EditTextBackListener {

    public void onEditTextBack(EditTextBackEvent event, String text);

}
