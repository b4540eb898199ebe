/*
 * Binds the login screen, whose LinearLayout root holds the login and send-code buttons, the mode
 * switch, account, password and SMS-code inputs, the SMS-code container and two text views. bind
 * resolves these nine children one by one by R.id. It stops at the first that cannot be found and
 * throws with that view's resource name, so only a complete set reaches the private constructor.
 * inflate builds the tree from R.layout.activity_login and delegates to bind, so both entry points
 * give the same guarantee that no field is null.
 */
package com.renvovik.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvovik.app.R;

public final class ActivityLoginBinding implements ViewBinding {
    public final Button btnLogin;
    public final Button btnSendCode;
    /**
     * Declared as TextView, not Button. The layout may use any TextView subclass here,
     * but callers get only TextView methods.
     */
    public final TextView btnSwitchMode;
    public final EditText etAccount;
    public final EditText etPassword;
    public final EditText etSmsCode;
    /**
     * The LinearLayout found by R.id.layoutSmsCode; it is a separate child from etSmsCode, and
     * bind succeeds only if both are present.
     */
    public final LinearLayout layoutSmsCode;
    private final LinearLayout rootView;
    public final TextView tvLoginHint;
    public final TextView tvRegister;

    /**
     * Only bind calls this, after it has checked each argument for null.
     */
    private ActivityLoginBinding(LinearLayout rootView, Button btnLogin, Button btnSendCode, TextView btnSwitchMode, EditText etAccount, EditText etPassword, EditText etSmsCode, LinearLayout layoutSmsCode, TextView tvLoginHint, TextView tvRegister) {
        this.rootView = rootView;
        this.btnLogin = btnLogin;
        this.btnSendCode = btnSendCode;
        this.btnSwitchMode = btnSwitchMode;
        this.etAccount = etAccount;
        this.etPassword = etPassword;
        this.etSmsCode = etSmsCode;
        this.layoutSmsCode = layoutSmsCode;
        this.tvLoginHint = tvLoginHint;
        this.tvRegister = tvRegister;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ActivityLoginBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * Passing false to the inflater keeps the root detached; it is added to viewGroup here only
     * when attachToParent is true, which then requires a non-null viewGroup.
     */
    public static ActivityLoginBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View root = layoutInflater.inflate(R.layout.activity_login, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }

    public static ActivityLoginBinding bind(View view) {
        int id = R.id.btnLogin;
        Button btnLogin = ViewBindings.findChildViewById(view, id);
        if (btnLogin != null) {
            id = R.id.btnSendCode;
            Button btnSendCode = ViewBindings.findChildViewById(view, id);
            if (btnSendCode != null) {
                id = R.id.btnSwitchMode;
                // Looked up with TextView as the target type to match the field.
                // ViewBindings.findChildViewById is generic and returns whatever type the
                // receiving variable declares.
                TextView btnSwitchMode = ViewBindings.findChildViewById(view, id);
                if (btnSwitchMode != null) {
                    id = R.id.etAccount;
                    EditText etAccount = ViewBindings.findChildViewById(view, id);
                    if (etAccount != null) {
                        id = R.id.etPassword;
                        EditText etPassword = ViewBindings.findChildViewById(view, id);
                        if (etPassword != null) {
                            id = R.id.etSmsCode;
                            EditText etSmsCode = ViewBindings.findChildViewById(view, id);
                            if (etSmsCode != null) {
                                id = R.id.layoutSmsCode;
                                LinearLayout layoutSmsCode = ViewBindings.findChildViewById(view, id);
                                if (layoutSmsCode != null) {
                                    id = R.id.tvLoginHint;
                                    TextView tvLoginHint = ViewBindings.findChildViewById(view, id);
                                    if (tvLoginHint != null) {
                                        id = R.id.tvRegister;
                                        TextView tvRegister = ViewBindings.findChildViewById(view, id);
                                        if (tvRegister != null) {
                                            // The root is cast to LinearLayout, so a layout whose
                                            // root is another view type fails here with
                                            // ClassCastException rather than NullPointerException.
                                            return new ActivityLoginBinding((LinearLayout) view, btnLogin, btnSendCode, btnSwitchMode, etAccount, etPassword, etSmsCode, layoutSmsCode, tvLoginHint, tvRegister);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // id still holds the ID of the lookup that returned null. For example, if etSmsCode is
        // missing, the message names R.id.etSmsCode's resource.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
