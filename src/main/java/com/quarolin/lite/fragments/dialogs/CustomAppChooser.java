/*
 * Lists the installed apps that accept a plain-text send intent in a grid dialog, and shares a
 * milestone message with whichever app is tapped. onCreateView fills appList from getAppsList
 * before attaching the adapter, which reads that list for its count and rows. A tap on a package
 * containing "facebook.katana" goes through the Facebook SDK share dialog. Any other tap fires an
 * explicit send intent at that activity. The message text and profile link come from getSharedText
 * and getProfileLink, and both share paths use the milestone set by setMilestone.
 */
package com.quarolin.lite.fragments.dialogs;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.models.CustomChooserItem;
import com.quarolin.lite.utils.Currency;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.List;

public class CustomAppChooser extends DialogFragment implements View.OnClickListener {
    LayoutInflater inflater;
    CustomChooserListAdapter adaptor;
    GridView appGridView;
    List<CustomChooserItem> appList;

    private CallbackManager callbackManager;
    ShareDialog shareDialog;
    /**
     * Stays 0 unless setMilestone is called before the user taps an app, because int fields
     * default to 0.
     */
    private int milestone;

    public static final String EXTRA_NOTIFICATION_TEXT = "extra_notification_text";

    public void setMilestone(int milestone) {
        this.milestone = milestone;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    private String getProfileLink() {
        // The path is "/" plus the stored username for URLs, and "_info" is appended after it on
        // the next line.
        String url =  "/" + App.getInstance().getPreferences().getUsernameForURL();
        return "https://www.stockhub.example" + url + "_info";
    }

    /**
     * Builds the localized milestone message, appending a space and the profile link when useUrl
     * is true; the Facebook path passes false because it sends the link separately as the content
     * URL.
     */
    private String getSharedText(int milestone, boolean useUrl) {
        String result = getActivity().getString(R.string.milestone_share_message,
                Currency.formatLocal(milestone));

        if (useUrl) {
            result += " " + getProfileLink();
        }

        return result;
    }

    private void shareWithOtherApps(int milestone, ComponentName comp) {
        Intent intent = buildShareIntent(milestone);

         // Set the component to fire our intent to
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK is required because the launch goes through the application context rather than
        // an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Setting the component makes the intent explicit, so it goes straight to the chosen
        // activity instead of through filter matching.
        intent.setComponent(comp);
        App.getInstance().getApplicationContext().startActivity(intent);
    }

    /**
     * The same builder serves both the launch and the app lookup in getAppsList, so the listed
     * apps are exactly those that resolve an ACTION_SEND with type text/plain.
     */
    private Intent buildShareIntent(int milestone) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, getSharedText(milestone, true));
        shareIntent.setType("text/plain");

        return shareIntent;
    }

    private void shareWithFacebook(int milestone) {
        // When the SDK reports that it cannot show link content, the tap does nothing.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setQuote(getSharedText(milestone, false))
                    .setContentUrl(Uri.parse(getProfileLink()))
                    .build();

            shareDialog.show(linkContent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;

        View parentView = inflater.inflate(R.layout.dialog_share, container, false);
        appGridView = (GridView) parentView.findViewById(R.id.app_chooser_list);
        adaptor = new CustomChooserListAdapter();
        // appList must be assigned before setAdapter, since the adapter's getCount and getView
        // read this field directly.
        appList = getAppsList();
        adaptor.notifyDataSetChanged();
        appGridView.setAdapter(adaptor);
        appGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parentView, View childView, int position,
                                    long id) {
                // Rows are looked up by position; getItemId gives no usable id.
                CustomChooserItem item = (CustomChooserItem) adaptor.getItem(position);
                if (item.getPackageName().contains("facebook.katana")) {
                     shareWithFacebook(milestone);
                }
                else {
                    shareWithOtherApps(milestone, item.getComponentName());
                }
            }
        });

        // This relies on DialogFragment having already created its dialog before onCreateView
        // runs, so the title and background can be set here.
        Dialog dialog = getDialog();
        dialog.setTitle(R.string.share_with);
        dialog.getWindow().setBackgroundDrawableResource(R.color.white);

        // The SDK is initialized and the callback manager created before the ShareDialog is built
        // and registered. All three callbacks ignore the share outcome.
        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();

        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            public void onSuccess(Sharer.Result result) {}
            public void onCancel() {}
            public void onError(FacebookException error) {}
        });

        return parentView;
    }

    /**
     * Queries the package manager for every activity that handles the share intent and builds one
     * item per match, with label, icon, package, class and component. An empty result leaves the
     * grid empty.
     */
    protected ArrayList<CustomChooserItem> getAppsList() {
        // Get the Android main Package Manager to interact with it
        PackageManager pkm = App.getInstance().getPackageManager();
        // The milestone value is irrelevant here because intent resolution looks at action and
        // type, not extras.
        Intent probeIntent = buildShareIntent(0);

        // Activities that can handle the share intent
        List<ResolveInfo> activityList = pkm.queryIntentActivities(probeIntent, 0);
        ArrayList<CustomChooserItem> appList = new ArrayList<>();

        for (ResolveInfo app : activityList) {
            String packageName = app.activityInfo.packageName;
            CustomChooserItem item = new CustomChooserItem();
            item.setAppName(app.loadLabel(pkm).toString());
            item.setPackageName(app.activityInfo.packageName);
            item.setClassName(app.activityInfo.name);
            item.setAppIcon(app.loadIcon(pkm));
            item.setComponentName(new ComponentName(packageName, item.getClassName()));
            appList.add(item);
        }

        return appList;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Reads appList from the enclosing fragment and uses the fragment's saved inflater, so it only
     * works after onCreateView has run.
     */
    private class CustomChooserListAdapter extends BaseAdapter {
        public CustomChooserListAdapter() {
        }

        @Override
        public int getCount() {
            return appList.size();
        }

        @Override
        public Object getItem(int position) {
            return appList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View itemView = view;
            // A recycled row view is reused and only its icon and label are replaced. A new row is
            // inflated only when no view is passed in.
            if (itemView == null) {
                itemView = inflater.inflate(R.layout.dialog_share_item, null, false);
            }
            ImageView appImage = (ImageView) itemView.findViewById(R.id.app_item_image);
            TextView appName = (TextView) itemView.findViewById(R.id.app_item_name);

            appImage.setImageDrawable(appList.get(position).getAppIcon());
            appName.setText(appList.get(position).getAppName());
            return itemView;
        }
    }
}
