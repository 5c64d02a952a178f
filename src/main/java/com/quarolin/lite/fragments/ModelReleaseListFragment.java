/*
 * Shows the user's model releases, loaded from the local repository and filtered by the current
 * keywords, as a list whose rows show the name, gender, age, ethnicity and upload state. What a
 * tap does depends on the host activity. In the library activity a tap opens the release document,
 * either from the cache or after a download requested over the event bus. In the selection
 * activity a tap toggles the row and keeps mCheckedModels in step with the list's checked state.
 * Preselected models passed in the "models" argument are checked again on every reload, matched by
 * local or server id. Bus events are handled between onStart and onStop, and onStart also starts
 * the cache dispatcher and reloads the list.
 */
package com.quarolin.lite.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.activity.ModelReleaseLibraryActivity;
import com.quarolin.lite.activity.NewPersonActivity;
import com.quarolin.lite.activity.SelectModelReleaseActivity;
import com.quarolin.lite.activity.ViewModelReleaseImagesActivity;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.entity.ModelInfo;
import com.quarolin.lite.entity.Person;
import com.quarolin.lite.events.DownloadModelReleaseErrorEvent;
import com.quarolin.lite.events.DownloadModelReleaseEvent;
import com.quarolin.lite.events.LoadedModelRelease;
import com.quarolin.lite.events.ModelReleaseDownloadedEvent;
import com.quarolin.lite.fragments.dialogs.AlertDialogFragment;
import com.quarolin.lite.fragments.dialogs.ModelReleaseImageDialog;
import com.quarolin.lite.fragments.dialogs.PdfViewDialog;
import com.quarolin.lite.modelrelease.ModelReleaseCacheDispatcher;
import com.quarolin.lite.modelrelease.db.ModelReleaseDBCache;
import com.quarolin.lite.modelrelease.models.ModelRelease;
import com.quarolin.lite.modelrelease.repository.ModelReleaseRepository;
import com.quarolin.lite.utils.BitmapUtils;
import com.quarolin.lite.views.ModelReleaseLayout;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ModelReleaseListFragment extends BaseFragment {
	private static final String TAG = ModelReleaseListFragment.class.getName();

	/**
	 * Models currently selected, filled by row taps and by checkItemForId. Membership uses
	 * contains and remove, so matching depends on ModelRelease equality.
	 */
	private ArrayList<ModelRelease> mCheckedModels = new ArrayList<>();

	public ArrayList<ModelRelease> getCheckedModels() {
		return mCheckedModels;
	}

	private String keywords;

	/**
	 * Stores the filter and rebuilds the list at once, so this needs the adapter and list view
	 * that setupViewItems creates.
	 */
	public void setKeywords(String keywords) {
		this.keywords = keywords;
		this.reloadLocalModels();
	}

	private ModelReleaseAdapter mAdapter;
	private ListView modelReleaseList;
	/**
	 * Preselected models from the "models" argument. Unchecking a row removes its match here, so a
	 * later reload will not check that row again.
	 */
	private ArrayList<ModelRelease> mModels;

	/**
	 * Number of models loaded by the last reload; it is reported to the library activity.
	 */
	private int localModelReleaseCount = 0;

	/**
	 * Adapter over the filtered local list, where each row's item id is the model's local id.
	 */
	public class ModelReleaseAdapter extends BaseAdapter {
		private Context context;
		private List<ModelRelease> mList;

		/**
		 * Child views cached per row. invalid records whether the bound item is in the INVALID
		 * state, and the click listener reads it.
		 */
		public class LayoutViewHolder {
			public TextView tvTitle;
			public TextView tvDescription;
			public TextView tvExtra;
			public ImageView imgThumbnail;
			public ImageView imgInvalid;
			public CheckBox cbSelected;
			public boolean invalid;
		}

		public ModelReleaseAdapter(Context context) {
			this.context = context;
			mList = new ArrayList<>();
		}

		/**
		 * Clears the list without notifying the list view; the caller reloads straight after.
		 */
		public void emptyLocalList() {
			mList.clear();
		}

		public void setLocalItems(Collection<? extends ModelRelease> items) {
			mList.clear();
			mList.addAll(items);
			this.notifyDataSetChanged();
		}

		@Override
		public Object getItem(int position) {
			// A position past the end returns null instead of throwing, and getItemId returns 0 in
			// the same case.
			if (position < mList.size()) {
				return mList.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			if (position < mList.size()) {
				ModelRelease image = mList.get(position);
				return image.getLocalId();
			}
			return 0;
		}

		/**
		 * Linear search by local id when isLocal is true, otherwise by server id. It returns the
		 * first match, or -1 when no item has that id.
		 */
		public int getItemPosition(int id, boolean isLocal) {

			for (int i = 0; i < mList.size(); i++) {
				ModelRelease item = mList.get(i);
				if ((isLocal && item.getLocalId() == id) || (!isLocal && item.getServerId() == id)) {
					return i;
				}
			}

			return -1;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutViewHolder holder;
			ModelRelease item = (ModelRelease) this.getItem(position);
			View view = convertView;

			// A new row inflates the layout and caches its views in the holder. A recycled row
			// takes the holder back from its tag.
			if (view == null) {
				holder = new LayoutViewHolder();
				LayoutInflater layout = LayoutInflater.from(context);
				view = layout.inflate(R.layout.image_details_person_row, parent, false);

				holder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
				holder.tvDescription = (TextView) view.findViewById(R.id.tvDescription);
				holder.tvExtra = (TextView) view.findViewById(R.id.tvExtra);
				holder.imgThumbnail = (ImageView) view.findViewById(R.id.imgThumbnail);

				holder.cbSelected = (CheckBox) view.findViewById(R.id.ckSelect);
				// Unset the listener *before* the Adapter sets the actual value.
				holder.cbSelected.setOnCheckedChangeListener(null);

				holder.imgInvalid = (ImageView) view.findViewById(R.id.imgInvalid);

				view.setTag(holder);
			} else {
				holder = (LayoutViewHolder) view.getTag();
			}

			// The title is "first last". String.format prints a null name part as "null".
			holder.tvTitle.setText(String.format("%s %s", item.getFirstName(), item.getLastName()));
			// The checkbox carries its item so the click listener can get the model back from the
			// row view.
			holder.cbSelected.setTag(item);

			Spanned subtitle;

			// An invalid row shows the warning icon and a pink error subtitle. In the selection
			// activity it also hides the checkbox, so the row cannot be picked.
			if (item.getState() == Person.State.INVALID) {
				holder.invalid = true;
				holder.imgInvalid.setVisibility(View.VISIBLE);
				if (getActivity() instanceof SelectModelReleaseActivity) {
					holder.cbSelected.setVisibility(View.GONE);
				}
				subtitle = Html.fromHtml("<b>"
						+ getString(R.string.person_error) + "</b>");
				holder.tvDescription.setTextColor(context.getResources().getColor(R.color.pink));

				holder.tvExtra.setVisibility(View.GONE);

			} else {
				holder.invalid = false;
				holder.imgInvalid.setVisibility(View.GONE);
				if (getActivity() instanceof SelectModelReleaseActivity) {
					holder.cbSelected.setVisibility(View.VISIBLE);
				}
				// Each bind makes three database lookups that turn the stored gender, ethnicity
				// and age codes into display text.
				DatabaseHandler db = App.getInstance().getDatabase();

				String gender = db.getModelInfo(ModelInfo.Type.GENDER, item.getGender()).getValue();
				String ethnic = db.getModelInfo(ModelInfo.Type.ETHNIC, item.getEthnic()).getValue();
				String age = db.getModelInfo(ModelInfo.Type.AGE_GROUP, item.getAge()).getValue();

				// Accepted rows hide the extra line unless list debug mode is on. NEW shows the
				// uploading text, UPLOADED and PROCESSED both show the processing text, and any
				// other state leaves the line empty. Debug mode appends the ids. For example, an
				// UPLOADED item with local id 5 and server id 0 in debug mode gives
				// "<i>processing</i><br>LID: 5, SID: 0".
				if (item.getState() == Person.State.ACCEPTED && !App.isListDebugMode()) {
					holder.tvExtra.setVisibility(View.GONE);
				} else {
					String extra = "";
					if (item.getState() == Person.State.NEW) {
						extra = "<i>" + getString(R.string.person_uploading) + "</i>";
					} else if (item.getState() == Person.State.UPLOADED) {
						extra = "<i>" + getString(R.string.person_processing) + "</i>";
					} else if (item.getState() == Person.State.PROCESSED) {
						extra = "<i>" + getString(R.string.person_processing) + "</i>";
					}
					if (App.isListDebugMode()) {
						if (extra.length() > 0) {
							extra += "<br>";
						}
						// Show the local and server ids to help debugging
						extra += "LID: " + item.getLocalId() + ", SID: " + item.getServerId();
					}
					holder.tvExtra.setText(Html.fromHtml(extra));
					holder.tvExtra.setTextColor(context.getResources().getColor(R.color.grey_medium));
					holder.tvExtra.setVisibility(View.VISIBLE);
				}

				subtitle = Html.fromHtml("<b>"
						+ gender + "</b> " + age + " y/o <i>" + ethnic + "</i>");
			}

			holder.tvDescription.setText(subtitle);

			// The row root is cast to ModelReleaseLayout so its checked look follows the item's
			// flag.
			if (getActivity() instanceof SelectModelReleaseActivity) {
				((ModelReleaseLayout) view).setChecked(item.isChecked());
			}

			// With no thumbnail path, gender 0 gets the male placeholder and any other value gets
			// the female one.
			if (item.getImageThumbnail() != null && !TextUtils.isEmpty(item.getImageThumbnail())) {
				BitmapUtils.showScaledImage((Activity) context, holder.imgThumbnail, item.getImageThumbnail());
			} else {
				holder.imgThumbnail.setImageResource(item.getGender() == 0 ? R.drawable.model_male:R.drawable.model_female);
			}

			return view;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_model_release_list, container, false);

		return v;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		this.setupViewItems();
	}

	/**
	 * Returns the text after the last dot, so "mr_12.pdf" gives "pdf". A name with no dot makes
	 * lastIndexOf return -1, so the whole name is returned.
	 */
	public static String getFileExt(String fileName) {
		return fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
	}

	/**
	 * Refresh the fragment view
	 */
	public void refreshListView() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDatabaseUpdate(String tableName) {
		// Only changes to the "models" table trigger a reload.
		if ("models".equals(tableName)) {
			reloadLocalModels();
			refreshListView();
		}
	}

	private ProgressDialog mProgressDialog;

	/**
	 * Set up the view items
	 */
	private void setupViewItems() {
		// Needs getView() to be non-null, which is why this runs from onViewCreated.
		modelReleaseList = (ListView) getView().findViewById(R.id.model_release_list);
		mProgressDialog = new ProgressDialog(getActivity());
		// This non-cancelable dialog is shown while a release downloads and is dismissed by either
		// download result handler.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(getString(R.string.please_wait));

		// Multiple choice is turned on only for the selection activity, so setItemChecked marks
		// rows only there.
		if (getActivity() instanceof SelectModelReleaseActivity) {
			modelReleaseList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}

		modelReleaseList.getItemAtPosition(0);
		modelReleaseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In the library activity a tap only opens the release document.
				if (getActivity() instanceof ModelReleaseLibraryActivity) {
					showMR(parent, position);
					return;
				}
				ModelReleaseAdapter.LayoutViewHolder holder = (ModelReleaseAdapter.LayoutViewHolder) view.getTag();
				CheckBox checkBox = ((CheckBox) view.findViewById(R.id.ckSelect));
				ModelRelease model = (ModelRelease) checkBox.getTag();
				modelReleaseName = model.getFirstName() + " " + model.getLastName();
				// Tapping an invalid row opens NewPersonActivity, prefilled with the model's
				// fields and local id, instead of toggling selection.
				if (holder.invalid) {
					Intent intent = new Intent(getActivity(), NewPersonActivity.class);
					intent.putExtra("model", true);
					intent.putExtra("firstname", model.getFirstName());
					intent.putExtra("lastname", model.getLastName());
					intent.putExtra("gender", model.getGender());
					intent.putExtra("age", model.getAge());
					intent.putExtra("country", model.getCountry());
					intent.putExtra("ethnicity", model.getEthnic());
					intent.putExtra("local_id", model.getLocalId());
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.in_left, R.anim.out_right);
					return;
				}
				// Copies the checkbox's current state to the model, then adds the model to
				// mCheckedModels or removes it.
				if (getActivity() instanceof SelectModelReleaseActivity) {
					model.setChecked(checkBox.isChecked());
					if (checkBox.isChecked()) {
						mCheckedModels.add(model);
					} else {
						mCheckedModels.remove(model);
						// On uncheck, also drops preselected entries that share a positive local
						// id or a positive server id, so the next reload does not check the row
						// again.
						Iterator<ModelRelease> preselected = mModels.iterator();
						while (preselected.hasNext()) {
							ModelRelease current = preselected.next();
							if ((model.getLocalId() > 0 && model.getLocalId() == current.getLocalId())
									|| (model.getServerId() > 0 && model.getServerId() == current.getServerId())) {
								preselected.remove();
							}
						}
					}
				}
			}
		});
		// In the library activity a long press offers close, view images (passing the server id as
		// a string and the name) or view release. Elsewhere it returns false, so the press is not
		// consumed.
		modelReleaseList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> arg0, View arg1, final int pos, long id) {
				if (getActivity() instanceof ModelReleaseLibraryActivity) {
					AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
					adb.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					adb.setPositiveButton(R.string.view_mr_images, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ModelRelease item = (ModelRelease) arg0.getItemAtPosition(pos);
							Intent intent = new Intent(getActivity(), ViewModelReleaseImagesActivity.class);
							intent.putExtra("ModelReleaseId", String.valueOf(item.getServerId()));
							intent.putExtra("ModelReleaseName", item.getFirstName() + " " + item.getLastName());
							startActivity(intent);
						}
					});
					adb.setNeutralButton(R.string.view_mr, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showMR(arg0, pos);
						}
					});
					adb.create().show();
					return true;
				}
				return false;
			}
		});

		mAdapter = new ModelReleaseAdapter(getActivity());
		modelReleaseList.setAdapter(mAdapter);

		// Without the argument an empty list is used, so reloadLocalModels can always iterate
		// mModels.
		if (getArguments() != null && getArguments().containsKey("models")) {
			mModels = getArguments().getParcelableArrayList("models");
		} else {
			mModels = new ArrayList<>();
		}
	}

	/**
	 * Name of the last release opened. It titles the dialog shown when a download finishes, after
	 * the tap handler has returned.
	 */
	private String modelReleaseName;

	/**
	 * Prefers a cached file named "mr_<id>.<type>" for the server id; if several match, the last one
	 * listed wins. Otherwise it uses the item's own file path. An empty or missing file starts a
	 * download, and the result arrives in onModelReleaseDownloaded or onModelReleaseDownloadError.
	 */
	private void showMR(final AdapterView<?> parent, final int position) {
		ModelRelease item = (ModelRelease) parent.getItemAtPosition(position);
		modelReleaseName = item.getFirstName() + " " + item.getLastName();
		// Scans the cache for "mr_<serverId>.*". For server id 42, "mr_42.pdf" matches but
		// "mr_420.pdf" does not, because the dot is part of the prefix.
		String[] files = getActivity().getCacheDir().list();
		boolean namedFileExist = false;
		File file = null;
		String ext = null;
		for (String childFile : files) {
			if (childFile.startsWith("mr_" + item.getServerId() + ".")) {
				ext = getFileExt(childFile);
				file = new File(getActivity().getCacheDir(), childFile);
				namedFileExist = true;
			}
		}
		// Falls back to the item's own file path, and counts it only if the file exists.
		if (!namedFileExist && item.getFilePath() != null) {
			file = new File(item.getFilePath());
			if (file.exists()) {
				ext = getFileExt(file.getAbsolutePath());
				namedFileExist = true;
			}
		}
		// A zero-length file is treated like a missing one and is downloaded again.
		if (namedFileExist && file.getAbsolutePath() != null && file.length() > 0) {
			// An extension of "pdf" opens the PDF dialog. Any other extension opens the image
			// dialog, which is given the id and type rather than a path.
			if (ext != null && ext.equals("pdf")) {
				showModelReleasePreview(file.getAbsolutePath(), String.valueOf(item.getServerId()), modelReleaseName);
			} else {
				ModelReleaseImageDialog imageDialog = new ModelReleaseImageDialog();
				Bundle fileInfoBundle = new Bundle();
				fileInfoBundle.putString("mr_id", String.valueOf(item.getServerId()));
				fileInfoBundle.putString("imageType", ext);
				fileInfoBundle.putString("ModelReleaseName", modelReleaseName);
				imageDialog.setArguments(fileInfoBundle);
				imageDialog.show(getActivity().getSupportFragmentManager(), null);
			}
		} else {
			// Asks for a download by server id as a string. The progress dialog is shown only if
			// it is not already up, so repeated taps do not stack it.
			mBus.post(new DownloadModelReleaseEvent("" + item.getServerId()));
			if (!mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}
	}

	@Subscribe
	public void onModelReleaseDownloaded(ModelReleaseDownloadedEvent event) {
		// Rebuilds the cache name from the event, so id "42" and type "jpg" give "mr_42.jpg" in
		// the cache directory.
		String cacheLocation = "mr_" + event.mrId + "." + event.type;
		File file = new File(getActivity().getCacheDir(), cacheLocation);
		if (event.type.equals("pdf")) {
			showModelReleasePreview(file.getPath(), event.mrId, modelReleaseName);
		} else {
			Log.d(TAG, "mr is image");
			ModelReleaseImageDialog imageDialog = new ModelReleaseImageDialog();
			Bundle fileInfoBundle = new Bundle();
			fileInfoBundle.putString("mr_id", event.mrId);
			fileInfoBundle.putString("imageType", event.type);
			fileInfoBundle.putString("ModelReleaseName", modelReleaseName);
			imageDialog.setArguments(fileInfoBundle);
			imageDialog.show(getActivity().getSupportFragmentManager(), null);
		}
		// The dialog is dismissed after the release is shown, and the check avoids dismissing a
		// dialog that is not showing.
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * The id must be a decimal integer string, because it is parsed into "pdf_local_id". The
	 * dialog is always marked as signed here.
	 */
	private void showModelReleasePreview(String pdfPath, String id, String releaseName) {
		PdfViewDialog pdfDialog = new PdfViewDialog();
		Bundle fileInfoBundle = new Bundle();
		fileInfoBundle.putString("pdf_file_path", pdfPath);
		fileInfoBundle.putInt("pdf_local_id", Integer.parseInt(id));
		fileInfoBundle.putString("ModelReleaseName", releaseName);
		fileInfoBundle.putBoolean("pdf_signed", true);
		pdfDialog.setArguments(fileInfoBundle);
		pdfDialog.show(getChildFragmentManager(), PdfViewDialog.class.getCanonicalName());
	}

	@Subscribe
	public void onModelReleaseDownloadError(DownloadModelReleaseErrorEvent event) {
		// A failed download closes the progress dialog and shows an alert with the event's error
		// message.
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		AlertDialogFragment dialog = AlertDialogFragment.newInstance(
				0, getString(R.string.model_release_download_failed), event.errorMessage, getString(R.string.ok), null);

		dialog.show(getChildFragmentManager(), null);
	}
	@Subscribe
	public void onModelReleaseCacheUpdate(ModelReleaseDBCache.OnMRCacheUpdateEvent event) {
		mAdapter.emptyLocalList();
		reloadLocalModels();
	}

	/**
	 * Parses the response and returns its model releases with the key order kept
	 */
	@SuppressWarnings("unchecked")
	public static LinkedHashMap getOrderedHashmap(LoadedModelRelease response) throws ParseException {
		// Parses with the app's ordered key factory so object keys keep their order. It takes the
		// first entry of "APIResponses", writes its "ModelReleases" value back to JSON and parses
		// that again into an ordered map. If the shape differs, a cast fails with
		// ClassCastException.
		JSONParser parser = new JSONParser();
		LinkedHashMap map = (LinkedHashMap) parser.parse(response.result.rawData, App.getInstance().getOrderedKeyFactory());

		/* only the first response is used */
		LinkedList list = (LinkedList) map.get("APIResponses");
		LinkedHashMap resultSet = (LinkedHashMap) list.getFirst();

		String rawModelReleases = JSONValue.toJSONString(resultSet.get("ModelReleases"));

		LinkedHashMap imagesJsonParsed = (LinkedHashMap) parser.parse(rawModelReleases, App.getInstance().getOrderedKeyFactory());

		return imagesJsonParsed;
	}


	@Override
	public void onStart() {
		super.onStart();

		// Bus events are received from onStart until onStop.
		mBus.register(this);

		Log.d("Services2WorkersMigrate", "Start ModelReleaseCacheDispatcher from models fragment");
		ModelReleaseCacheDispatcher.runNow(getActivity());
		reloadLocalModels();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		mBus.unregister(this);
	}

	/**
	 * Resets the adapter, then re-applies checks in three passes. First, rows matching a
	 * preselected model by local or server id are checked, and those ids are recorded in
	 * processedModels, which keys local and server ids alike. Second, each remaining row follows
	 * the item's own checked flag by local id, and by server id only when that flag is set. Third,
	 * every entry of mCheckedModels is checked by both ids.
	 */
	private void reloadLocalModels() {
		List<ModelRelease> models = getImageDetailsPersonsFromDb();

		mAdapter.setLocalItems(models); // reload the list adapter
		localModelReleaseCount = 0;

		Map<Integer, Boolean> processedModels = new HashMap<Integer, Boolean>();

		for (ModelRelease localItem: models) {
			for (ModelRelease currentItem: mModels) {
				int isLocal = 1;
				if (localItem.getLocalId() > 0 && localItem.getLocalId() == currentItem.getLocalId()) {
					isLocal = 1;
					checkItemForId(localItem, localItem.getLocalId(), true, isLocal == 1);
					processedModels.put(localItem.getLocalId(), true);
				}
				if (localItem.getServerId() > 0 && localItem.getServerId() == currentItem.getServerId()) {
					isLocal = 0;
					checkItemForId(localItem, localItem.getServerId(), true, isLocal == 1);
					processedModels.put(localItem.getServerId(), true);
				}
			}

			if (localItem.getLocalId() > 0 && !processedModels.containsKey(localItem.getLocalId())) {
				int isLocal = 1;
				checkItemForId(localItem, localItem.getLocalId(), localItem.isChecked(), isLocal == 1);
			}
			if (localItem.getServerId() > 0 && !processedModels.containsKey(localItem.getServerId()) && localItem.isChecked()) {
				int isLocal = 0;
				checkItemForId(localItem, localItem.getServerId(), localItem.isChecked(), isLocal == 1);
			}
			// Counts each loaded model, so the count equals the size of the filtered list.
			localModelReleaseCount++;
		}

		for (ModelRelease checkedItem: mCheckedModels) {
			if (checkedItem.getLocalId() > 0) {
				checkItemForId(checkedItem, checkedItem.getLocalId(), true, true);
			}
			if (checkedItem.getServerId() > 0) {
				checkItemForId(checkedItem, checkedItem.getServerId(), true, false);
			}
		}
		if (getActivity() instanceof ModelReleaseLibraryActivity) {
			((ModelReleaseLibraryActivity) getActivity()).setMRListCount(getModelReleaseCount(), true);
		}
	}

	private List<ModelRelease> getImageDetailsPersonsFromDb() {
		ModelReleaseRepository modelReleaseRepository = App.getInstance().getModelReleaseRepository();

		// Reads all persons, then converts them and filters them by the current keywords.
		List<Person> persons = modelReleaseRepository.all();

		return ModelReleaseRepository.convertPersonsToModelReleases(persons, keywords);
	}

	private void checkItemForId(ModelRelease item, int id, boolean check, boolean isLocal) {
		// Ids of -1 or lower are skipped. A row that is not found changes nothing. Checking adds
		// the item to mCheckedModels once, but unchecking never removes it, so for example
		// checkItemForId(item, 7, false, true) only unchecks the row with local id 7.
		if (id > -1) {
			int position = mAdapter.getItemPosition(id, isLocal);
			if (position != -1) {
				this.modelReleaseList.setItemChecked(position, check);
				if (check && !mCheckedModels.contains(item)) {
					mCheckedModels.add(item);
				}
			}
		}
	}

	public int getModelReleaseCount() {
		return localModelReleaseCount;
	}
}
