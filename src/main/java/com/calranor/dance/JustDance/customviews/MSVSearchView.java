/*
 * A search box built from an inflated layout: an EditText, a magnifier icon shown while the
 * trimmed query is empty, and a clear button shown otherwise. Each text change passes the trimmed
 * query to an optional SearchView.OnQueryTextListener. The keyboard's search action submits the
 * query, hides the keyboard and sends a local broadcast announcing that. The clear button empties
 * the field, which runs the same text-change path and brings the magnifier back.
 */
package com.calranor.dance.JustDance.customviews;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;

/**
 * Search field with a magnifier icon and a clear button.
 */
public class MSVSearchView extends LinearLayout{

    private EditText mQueryView;
    private View mMagnifierView;
    private View mClearView;
    private int mOldQueryLength;
    private SearchView.OnQueryTextListener mOnQueryTextListener;
    private LocalBroadcastManager mBroadcastManager;

    public MSVSearchView(Context context) {
        super(context);
        init(context);
    }

    public MSVSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MSVSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setOnQueryTextListener(SearchView.OnQueryTextListener listener) {
        mOnQueryTextListener = listener;
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.search_view, this, true);

        mBroadcastManager = LocalBroadcastManager.getInstance(context);
        mMagnifierView = findViewById(R.id.search_mag_icon);
        mClearView = findViewById(R.id.search_clear_btn);
        mQueryView = (EditText)findViewById(R.id.search_query);

        if (!isInEditMode()) {
            mQueryView.setTypeface(MSVViewUtility.getDefaultTypeface());
        }

        mClearView.setVisibility(INVISIBLE);
        mMagnifierView.setVisibility(VISIBLE);

        // The three listeners are field initializers, which run before any constructor body, so
        // they are already set when init attaches them here.
        mQueryView.addTextChangedListener(mTextWatcher);
        mQueryView.setOnEditorActionListener(mOnEditorActionListener);
        mClearView.setOnClickListener(mOnClickListener);
    }

    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager)mQueryView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mQueryView.getWindowToken(), 0);

        // Other components learn that the keyboard closed through LocalBroadcastManager, which
        // only reaches receivers in this app's process.
        mBroadcastManager.sendBroadcast(new Intent("kNotifKeyboardDismissed"));
    }

    public EditText getEditText() {
        return mQueryView;
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Whitespace is trimmed first, so a query of only spaces counts as empty. Icons swap
            // only when the length crosses zero: going from 0 to 3 characters shows the clear
            // button, 3 to 5 changes nothing, and 5 to 0 restores the magnifier.
            String searchString = s.toString().trim();
            int queryLength = searchString.length();

            if (queryLength == 0) {
                mMagnifierView.setVisibility(VISIBLE);
                mClearView.setVisibility(INVISIBLE);
            }
            else if (mOldQueryLength == 0) {
                mMagnifierView.setVisibility(INVISIBLE);
                mClearView.setVisibility(VISIBLE);
            }
            mOldQueryLength = queryLength;

            // The listener may be set late or never; text changes made before it is set are not
            // replayed to it.
            if (mOnQueryTextListener != null) {
                mOnQueryTextListener.onQueryTextChange(searchString);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean consumed = false;

            // Only the search action is consumed; other actions return false so the default
            // handling runs. The submitted text is trimmed the same way as in onTextChanged.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (mOnQueryTextListener != null) {
                    mOnQueryTextListener.onQueryTextSubmit(mQueryView.getText().toString().trim());
                }

                dismissKeyboard();
                consumed = true;
            }

            return consumed;
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == mClearView) {
                // Setting null text fires onTextChanged with an empty query, which resets the
                // icons and sends the empty query to the listener.
                mQueryView.setText(null);
            }
        }
    };
}
