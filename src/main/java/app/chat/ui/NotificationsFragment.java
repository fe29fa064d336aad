/*
 * Shows the app's collected notifications in a full-screen dialog. onCreateView builds the view
 * once and keeps it in rootView. On each call it binds a fresh ChatAdapter filled from the shared
 * MainActivity.notificationList, and shows an empty-state label instead when that list has no
 * items. onAttach requires the host activity to implement FragmentListener.
 */
package app.chat.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import app.adapter.ChatAdapter;
import app.scroll.FragmentListener;

import androidx.appcompat.app.AppCompatDialogFragment;

import org.telnovik.R;
import org.telnovik.view.activity.MainActivity;
import org.telnovik.view.custom.FixedLinearLayoutManager;

public class NotificationsFragment extends AppCompatDialogFragment {

    public RecyclerView recyclerView;
    public FragmentListener listener;
    public ChatAdapter adapter;
    public TextView emptyView;
    /**
     * Cached root view; once inflated, later onCreateView calls reuse it instead of inflating
     * again.
     */
    public View rootView;
    public FixedLinearLayoutManager layoutManager;

    public static NotificationsFragment newInstance() {
        return new NotificationsFragment();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails with a descriptive ClassCastException when the host doesn't implement
            // FragmentListener.
            listener = (FragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.notification_fragment, container, false);
            emptyView = rootView.findViewById(R.id.no_notifications);
            recyclerView = rootView.findViewById(R.id.recycler_view);
            recyclerView.setBackground(null);
            recyclerView.hasFixedSize();
        }

        // A layout manager is created only when an activity is attached, and it is set only if the
        // list has none yet.
        if (recyclerView.getLayoutManager() == null) {
            if (getActivity() != null) {
                layoutManager = new FixedLinearLayoutManager(getActivity());
            }
            recyclerView.setLayoutManager(layoutManager);
        }

        // A new adapter is created on every call and filled from the current notification list, so
        // the view shows the list as it stands when the view is created.
        adapter = new ChatAdapter(getActivity());
        recyclerView.setAdapter(adapter);


        // The label and the list switch on the list size: an empty list shows only the label.
        if (MainActivity.notificationList.size() > 0) {
            emptyView.setVisibility(View.GONE);
            adapter.addMessages(MainActivity.notificationList);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // Stretches the dialog window to fill the screen; exceptions, such as from a missing
            // dialog, are ignored.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception ignored) {
        }
    }

}
