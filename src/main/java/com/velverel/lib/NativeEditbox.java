/*
 * Shows a native Android text field over the game view for up to ten indexed edit boxes, and
 * reports edits to native code on the GL thread. createEditbox stores an instance in a static
 * slot. Its constructor, on the UI thread, inflates a bar holding the field and two buttons,
 * configures input type and IME action from the caller's codes, and requests focus. Gaining focus
 * shows the bar and the keyboard and reports that editing began. A global-layout listener detects
 * the keyboard from the visible window height and places the bar above it. Text is trimmed to a
 * UTF-8 byte limit before being forwarded. Confirm, cancel, Enter or the keyboard closing all tear
 * the bar down through removeSelf, whose focus change reports that editing ended.
 */
package com.velverel.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velverel.plugin.PluginUtils;

import java.io.UnsupportedEncodingException;

import org.cocos2dx.lib.ResizeLayout;

public class NativeEditbox {

    /**
     * The input field inside _editView. It is null once removeSelf's posted cleanup has run.
     */
    private
    EditText _editTextBase;
    /**
     * The last accepted text. afterTextChanged compares against it to tell writes made through
     * setText apart from user edits.
     */
    private
    String _editText;
    private
    int _idx;
    /**
     * The limit is in UTF-8 bytes, not characters; a value of 0 or less disables trimming.
     */
    private
    int _maxLength;
    /**
     * The inflated bar. It is null before the UI-thread setup runs and after teardown, and most
     * callbacks return early when it is null.
     */
    private
    View _editView;
    private Activity mActivity;
    private ViewTreeObserver.OnGlobalLayoutListener _listener;
    /**
     * Pixels lost to the keyboard, as last measured by the layout listener. A value of 0 means no
     * keyboard is considered shown.
     */
    private int _keyboardHeightBase;
    /**
     * A caller-supplied distance from which _resetEditboxPosition derives the bar's bottom margin.
     */
    private int _keyboardMove;

    private Button sureButton;
    private Button cancelButton;

    /**
     * The bar height at the last repositioning. Positioning is redone only when the bar's height
     * differs from this.
     */
    private int _preEditboxHeight;

    /**
     * Becomes true 150 ms after a new keyboard height is seen. Until then _resetEditboxPosition
     * does nothing.
     */
    private boolean _moveOver;

    /**
     * Slots are indexed by idx, so idx must be 0 to 9 in every static entry point; only
     * destroyEditbox returns early for 10 and above.
     */
    private static NativeEditbox[] sNativeEditboxes = {null,null,null,null,null,null,null,null,null,null};
    /**
     * The first text passed to setText for this instance; onCancel restores it.
     */
    private String _editBaseText;


    /**
     * Does nothing when the slot is empty.
     */
    public static void setText(int idx, String text) {
        NativeEditbox editbox = sNativeEditboxes[idx];
        if (editbox != null) {
            editbox.setText(text);
        }
    }

    public static void doAnimationWhenKeyboardMove(int idx, float duration, float distanceY) {
        NativeEditbox editbox = sNativeEditboxes[idx];
    }

    /**
     * The new instance builds its views asynchronously on the UI thread, so they may not exist yet
     * when this returns.
     */
    public static void createEditbox(int idx,String placeHolder,String sureText,String cancelText,int inputMode,int inputFlag,int returnType,int maxLength,int keyboardMove) {
        NativeEditbox editbox = new NativeEditbox(idx,placeHolder,sureText,cancelText,inputMode,inputFlag,returnType,maxLength,keyboardMove);
        sNativeEditboxes[idx] = editbox;
    }

    /**
     * Clears the slot after removeSelf has queued the teardown.
     */
    public static void destroyEditbox(int idx) {
        if (idx>=10) return;
        NativeEditbox editbox = sNativeEditboxes[idx];
        if (editbox != null) {
            editbox.removeSelf();
            sNativeEditboxes[idx] = null;
        }
    }

    // implemented in native code
    private static native void editBoxEditingChanged(int idx, String text);
    private static native void editBoxEditingDidBegin(int idx);
    private static native void editBoxEditingDidEnd(int idx, String text);


    /**
     * Can be called from any thread. Fields are set at once, and the views are built later inside
     * runOnUiThread.
     */
    private NativeEditbox(int idx,String placeHolder,String sureText,String cancelText,int inputMode,int inputFlag,int returnType,int maxLength,int keyboardMove){

        _idx = idx;
        _maxLength = maxLength;
        _editView = null;
        _editBaseText = null;

        _moveOver = false;

        mActivity = PluginUtils.getInstance().getMainActivity();

        _keyboardMove = keyboardMove;
        _keyboardHeightBase = 0;
        _preEditboxHeight = 0;

        mActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // Keeps the views from being built twice.
                if (_editView!=null) return;

                final ViewGroup parentLayout = mActivity.findViewById(android.R.id.content);
                final ResizeLayout rootLayout = (ResizeLayout)parentLayout.getChildAt(0);
                _editView = View.inflate(mActivity,R.layout.nativeeditbox,null);
                FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
                // The bar starts anchored to the top with a negative margin. _resetEditboxPosition
                // swaps in bottom-gravity params once a keyboard has been measured.
                params.topMargin = -200;
                params.gravity = Gravity.TOP;
                rootLayout.addView(_editView,params);

                _editTextBase = _editView.findViewById(R.id.editbox);
                sureButton = _editView.findViewById(R.id.sure);
                cancelButton = _editView.findViewById(R.id.cancel);
                final ImageView clearImg = _editView.findViewById(R.id.clearImg);

                sureButton.setText(sureText);
                cancelButton.setText(cancelText);

                _editTextBase.setHint(placeHolder);

                // Runs on the UI thread after every layout pass of the content view until
                // removeSelf unregisters it.
                _listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {

                        Rect r = new Rect();

                        //r will be populated with the coordinates of your view that area still visible.
                        parentLayout.getWindowVisibleDisplayFrame(r);


                        // Root view height minus the visible frame height gives the pixels covered
                        // by the keyboard or system UI. Example: a 2000 px root with 1200 px
                        // visible gives 800.
                        final int heightDiff = parentLayout.getRootView().getHeight() - r.height();

                        if (heightDiff > 150) { // if more than 150 pixels, its probably a keyboard...
                            // A new keyboard height schedules a delayed repositioning. The
                            // runnable skips it if the bar or the keyboard is gone by the time it
                            // runs.
                            if (_keyboardHeightBase != heightDiff) {
                                _keyboardHeightBase = heightDiff;

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (_editView==null || _keyboardHeightBase ==0) return;
                                        _moveOver = true;
                                        _resetEditboxPosition();
                                    }
                                },150);
                            }
                            // Repositions on every layout while the keyboard is up, so a bar that
                            // grows with multi-line text is placed again.
                            if (_editView.getHeight() > 0) {
                                _resetEditboxPosition();
                            }

                        } else if (_keyboardHeightBase > 0){
                            // The keyboard went from shown to hidden. Zeroing first keeps this
                            // branch from running on the next layout; then the edit is accepted
                            // and the scroll is undone.
                            _keyboardHeightBase =0;
                            onSure();
                            parentLayout.scrollTo(0, 0 );
                        }
                    }
                };

                parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(_listener);

                sureButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSure();
                    }
                });


                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCancel();
                    }
                });

                clearImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setText("");
                    }
                });

                Log.d("debug!!!!!!!!!!!!!","init editbox:"+_maxLength+","+inputFlag+","+inputMode+","+returnType);

                // TYPE_TEXT_VARIATION_NORMAL is 0, so the type comes only from the bits the two
                // switches OR in. An unknown inputMode or inputFlag adds nothing.
                int inputType = InputType.TYPE_TEXT_VARIATION_NORMAL;

                switch (inputMode){
                    case 0://any, multi line
                    {
                        inputType |= InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                        break;
                    }
                    case 1://email
                    {
                        inputType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT;
                        break;
                    }
                    case 2://signed number
                    {
                        inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED| InputType.TYPE_CLASS_NUMBER;
                        break;
                    }
                    case 3://phone
                    {
                        inputType |= InputType.TYPE_CLASS_PHONE;
                        break;
                    }
                    case 4://url
                    {
                        inputType |= InputType.TYPE_TEXT_VARIATION_URI |InputType.TYPE_CLASS_TEXT;
                        break;
                    }
                    case 5://signed decimal
                    {
                        inputType |= InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL;
                        break;
                    }
                    case 6://plain text
                    {
                        inputType |= InputType.TYPE_CLASS_TEXT;
                        break;
                    }
                }
                // Flags are OR'ed onto the mode's bits, so the password case also adds the text
                // class even when the mode is numeric.
                switch (inputFlag){
                    case 0://password
                    {
                        inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
                        _editTextBase.setTypeface(Typeface.DEFAULT);
                        _editTextBase.setTransformationMethod(new PasswordTransformationMethod());
                        break;
                    }
                    case 1://no suggestions
                    {
                        inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                        break;
                    }
                    case 2://capitalize every word
                    {
                        inputType |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                        break;
                    }
                    case 3://capitalize every sentence
                    {
                        inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                        break;
                    }
                    case 4://capitalize every character
                    {
                        inputType |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                        break;
                    }
                    case 5://plain text
                    {
                        inputType |= InputType.TYPE_CLASS_TEXT;
                        break;
                    }
                }

                _editTextBase.setInputType(inputType);


                // Every choice adds IME_FLAG_NO_EXTRACT_UI, which keeps the keyboard from opening
                // a full-screen editor in landscape. Unknown codes behave like 0.
                switch (returnType){
                    case 0:
                    {
                        _editTextBase.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_NONE);
                        break;
                    }
                    case 1:
                    {
                        _editTextBase.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_DONE);
                        break;
                    }
                    case 2:
                    {
                        _editTextBase.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_SEND);
                        break;
                    }
                    case 3:
                    {
                        _editTextBase.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_SEARCH);
                        break;
                    }
                    case 4:
                    {
                        _editTextBase.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_GO);
                        break;
                    }
                    case 5:
                    {
                        _editTextBase.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_NEXT);
                        break;
                    }
                    default:
                    {
                        _editTextBase.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_NONE);
                        break;
                    }
                }

                // Pan mode shifts the window rather than resizing it, which is why the listener
                // compares the visible frame with the root height.
                mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

                _editTextBase.setFocusableInTouchMode(true);
                _editTextBase.setFocusable(true);
                _editTextBase.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String text = s.toString();
                        // Equal text means the write came through setText, which updates _editText
                        // first. The limit check is then skipped and the change is only reported.
                        if (!text.equals(_editText)) {
                            try {
                                byte[] bytes = text.getBytes("UTF-8");
                                // Example of the trim below: with a limit of 10 and 12 ASCII
                                // bytes, the excess is 2. (2+3)/4 = 1 code point is cut per pass,
                                // so two passes bring it to 10 bytes.
                                if (bytes.length > _maxLength && _maxLength >0) {
                                    if (bytes.length > _maxLength) {
                                        // trim from the end until the UTF-8 size fits the limit
                                        do{
                                            int curStrLength = text.length();
                                            // A code point takes at most 4 UTF-8 bytes, so
                                            // ceil(excess/4) is the fewest code points that could
                                            // cover the excess. offsetByCodePoints counts back
                                            // from the end without splitting a surrogate pair.
                                            text = text.substring(0, text.offsetByCodePoints(curStrLength, -((bytes.length-_maxLength+3)/4)));
                                            bytes = text.getBytes("UTF-8");
                                        }while (bytes.length>_maxLength);

                                        // Writes the trimmed text back through setText and
                                        // returns. The afterTextChanged raised by that write
                                        // finishes the update with the trimmed text.
                                        setText(text);
                                        return;
                                    }
                                }
                            } catch (UnsupportedEncodingException e) { }
                        }

                        _editText = text;

                        if (_editText.isEmpty()) {
                            clearImg.setVisibility(View.INVISIBLE);
                        } else {
                            clearImg.setVisibility(View.VISIBLE);
                        }

                        // Keeps the bar placed while its height follows the text.
                        _resetEditboxPosition();


                        // The text of this change is copied now; _editText may change before the
                        // GL thread runs the callback.
                        final String changed = _editText;
                        PluginUtils.getInstance().runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                editBoxEditingChanged(_idx, changed);
                            }
                        });
                    }
                });

                _editTextBase.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus){
                            PluginUtils.getInstance().runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    editBoxEditingDidBegin(_idx);
                                }
                            });

                            _editView.setVisibility(View.VISIBLE);
                            _editTextBase.setSelection(_editTextBase.getText().length());
                            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(_editTextBase, 0);
                            rootLayout.setEnableForceDoLayout(true);
                            ((VelverelActivity)mActivity).getGLSurfaceView().setSoftKeyboardShown(true);
                        }else {
                            // Losing focus ends editing for this instance: the bar is hidden at
                            // once and the views are torn down.
                            _editView.setVisibility(View.GONE);
                            rootLayout.setEnableForceDoLayout(false);
                            // Read now because removeSelf's cleanup nulls _editTextBase, possibly
                            // before the GL thread runs.
                            final String text = new String(_editTextBase.getText().toString());
                            PluginUtils.getInstance().runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    editBoxEditingDidEnd(_idx, text);
                                }
                            });

                            removeSelf();
                            ((VelverelActivity)mActivity).hideVirtualButtonPublic();
                        }
                    }
                });

                _editTextBase.setOnKeyListener(new View.OnKeyListener() {

                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {

                        if(event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                                // Enter confirms only single-line fields. In multi-line fields it
                                // returns false, leaving the key to the field.
                                if((_editTextBase.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != InputType.TYPE_TEXT_FLAG_MULTI_LINE){
                                    onSure();
                                    return true;
                                }
                            }
                        }
                        return false;
                    }
                });

                _editTextBase.setOnEditorActionListener(new TextView.OnEditorActionListener(){

                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // NEXT is consumed. DONE, GO, SEARCH and SEND also confirm but return
                        // false, so the IME's default handling still runs.
                        if(actionId == EditorInfo.IME_ACTION_NEXT){
                            onSure();
                            return true;
                        }else if(  actionId == EditorInfo.IME_ACTION_DONE
                                || actionId == EditorInfo.IME_ACTION_GO
                                || actionId == EditorInfo.IME_ACTION_SEARCH
                                || actionId == EditorInfo.IME_ACTION_SEND){

                            onSure();

                        }

                        return false;
                    }
                });
                // Taking focus fires the focus listener above, which shows the bar and the
                // keyboard.
                _editTextBase.requestFocus();
            }
        });
    }

    /**
     * Computes moveUp as _keyboardMove minus the bar height, clamped to 0.._keyboardHeightBase.
     * The bar gets that bottom margin, and the content scrolls up by the rest of the keyboard
     * height. Example: a keyboard of 800, _keyboardMove of 300 and bar of 100 give a margin of 200
     * and a scroll of 600.
     */
    private void _resetEditboxPosition()
    {
        if (_editView==null || _keyboardHeightBase ==0) return;
        if (!_moveOver)return;
        // The buttons follow the field's height.
        if (_editTextBase.getHeight() != sureButton.getHeight()){
            sureButton.setHeight(_editTextBase.getHeight());
            cancelButton.setHeight(_editTextBase.getHeight());
        }

        final ViewGroup parentLayout = mActivity.findViewById(android.R.id.content);

        if (_editView.getHeight() != _preEditboxHeight){
            _preEditboxHeight = _editView.getHeight();
            int moveUp = _keyboardMove -_preEditboxHeight;
            if (moveUp <0)moveUp = 0;
            moveUp = (_keyboardHeightBase < moveUp)?_keyboardHeightBase :moveUp;

            FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM;
            params.bottomMargin =  moveUp;
            _editView.setLayoutParams(params);
            parentLayout.scrollTo(0, _keyboardHeightBase -moveUp );
        }
    }

    /**
     * Keeps the current text. Editing end is reported from the focus loss that teardown causes.
     */
    public void onSure(){
        removeSelf();
    }

    /**
     * The restore is queued before teardown, so the focus-loss report carries the restored text.
     */
    public void onCancel(){
        setText(_editBaseText);
        removeSelf();
    }

    public void setText(String text) {

        // The first call fixes the text onCancel returns to, even when it is the clear button's
        // empty string or a trim.
        if(_editBaseText==null) _editBaseText = text;
        _editText = text;
        // The view is written on the UI thread. A null _editTextBase means teardown already ran,
        // and the write is skipped.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_editTextBase != null) {
                    _editTextBase.setText(_editText);
                    _editTextBase.setSelection(_editTextBase.getText().length());
                }
            }
        });
    }


    public void removeSelf(){

        // Checked again inside the runnable, since several removeSelf calls can be queued before
        // teardown finishes.
        if (_editView==null) return;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (_editView==null) return;

                final ViewGroup parentLayout = mActivity.findViewById(android.R.id.content);

                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Moving focus to the GL view takes it from the field. The focus listener then
                // reports editing end and may call removeSelf again while _editView is still set.
                imm.hideSoftInputFromWindow(_editTextBase.getWindowToken(), 0);
                ((VelverelActivity)mActivity).getGLSurfaceView().setSoftKeyboardShown(false);
                ((VelverelActivity)mActivity).getGLSurfaceView().requestFocus();
                ((VelverelActivity)mActivity).hideVirtualButtonPublic();


                Handler h = new Handler();

                // View removal and nulling are posted to a later loop pass. A post queued by a
                // repeat call finds _editView already null and only clears the fields.
                h.post(new Runnable(){
                    @Override
                    public void run() {
                        if (_editView != null) {
                            final ResizeLayout rootLayout = (ResizeLayout)_editView.getParent();
                            if (rootLayout != null)
                                rootLayout.removeView(_editView);
                        }


                        _editTextBase = null;
                        _editView = null;
                    }
                });


                // Stops the keyboard tracking, so a later layout change cannot call onSure on a
                // removed bar.
                parentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(_listener);

                mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

                // Undoes any scroll applied by _resetEditboxPosition.
                parentLayout.scrollTo(0, 0);
            }
        });
    }

}
