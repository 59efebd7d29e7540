/*
 * Turns the activity_main layout into typed view references. inflate builds the view tree from the
 * layout resource, then bind looks up the four required child views by resource ID and stores
 * them, with the root, in final fields. getRoot returns that root so it can be used as the
 * screen's content. If any child lookup fails, bind throws and names the first missing view.
 */
package sh.bbd.openpalm.databinding;

import android.opengl.GLSurfaceView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sh.bbd.openpalm.R;

public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button btnCam;
    @NonNull
    public final Button btnStartStop;
    @NonNull
    public final GLSurfaceView glView;
    @NonNull
    public final TextView statusText;

    private ActivityMainBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull Button btnCam,
            @NonNull Button btnStartStop,
            @NonNull GLSurfaceView glView,
            @NonNull TextView statusText) {
        this.rootView = rootView;
        this.btnCam = btnCam;
        this.btnStartStop = btnStartStop;
        this.glView = glView;
        this.statusText = statusText;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passes false for attach so the inflater returns the layout root itself rather than the
        // parent; attaching is done by hand below, so attachToParent true needs a non-null parent.
        View root = inflater.inflate(
                R.layout.activity_main,
                parent,
                false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // id is set just before each lookup, so when one returns null the message names exactly
        // that view; for example, if gl_view is absent, id still holds R.id.gl_view.
        int id;
        id = R.id.btn_cam;
        Button btnCam = ViewBindings.findChildViewById(rootView, id);
        if (btnCam != null) {
            id = R.id.btn_start_stop;
            Button btnStartStop = ViewBindings.findChildViewById(rootView, id);
            if (btnStartStop != null) {
                id = R.id.gl_view;
                GLSurfaceView glView = ViewBindings.findChildViewById(rootView, id);
                if (glView != null) {
                    id = R.id.status_text;
                    TextView statusText = ViewBindings.findChildViewById(rootView, id);
                    if (statusText != null) {
                        // The cast requires the layout's root to be a ConstraintLayout; any other
                        // root type throws ClassCastException here.
                        return new ActivityMainBinding(
                                (ConstraintLayout) rootView,
                                btnCam,
                                btnStartStop,
                                glView,
                                statusText);
                    }
                }
            }
        }

        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
