/*
 * Shows an editable list of phrases taken from the CommonPhraseManager singleton, with add, edit
 * and delete through CustomAlertDialog popups. Each onStart either fills the list right away, when
 * the manager is loaded, or shows a progress bar and registers this activity as load listener
 * until OnReadComplete arrives. Edits change only a local copy of the manager's phrases, held in
 * the static phrases list that the adapter also reads, and set dirty. onDestroy hands that copy
 * back to the manager only when it is loaded and dirty, then asks it to refresh and drops the
 * listener.
 */
package com.nordelor.coolsms.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.modules.lang.widget.LangActivity;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class QuickTextEditActivity extends LangActivity implements
		AdapterView.OnItemClickListener, CommonPhraseManager.LoadListener {

	private ProgressBar progressBar;
	private ListView listView;
	private PhraseAdapter adapter;
	private TextView titleView;
	private ImageButton addButton;
	private View backView;
	/**
	 * Set by every add, edit and delete; without it onDestroy skips writing back, so opening and
	 * closing the screen leaves the manager's list as it was.
	 */
	private boolean dirty = false;
	/**
	 * Static, so it is shared by every instance of this activity; the adapter holds this same
	 * list, so changes made here show after notifyDataSetChanged.
	 */
	private static ArrayList phrases;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quick_text_edit);
		bindViews();
		setupTitle();
	}

	private void bindViews() {
		listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		backView = findViewById(R.id.back_view);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleView = (TextView) findViewById(R.id.title_name);
		titleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		addButton = (ImageButton) findViewById(R.id.add);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddDialog();
			}
		});
	}

	private void setupTitle() {
		titleView.setText(R.string.title_edit_quick_text);
	}

	/**
	 * Keeps the add button disabled while loading, because addPhrase needs phrases and adapter,
	 * which only updateAdapter creates.
	 */
	private void refreshPhrases() {
		CommonPhraseManager manager = CommonPhraseManager.getInstance();
		if (manager.isLoaded()) {
			addButton.setEnabled(true);
			manager.setLoadListener(null);
			progressBar.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
			updateAdapter();
		} else {
			addButton.setEnabled(false);
			manager.setLoadListener(this);
			progressBar.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		}
	}

	private void updateAdapter() {
		// A new ArrayList is built so that edits stay off the manager's own list until onDestroy
		// passes this copy back.
		phrases = new ArrayList(CommonPhraseManager.getInstance().getPhrases());
		if (adapter == null) {
			adapter = new PhraseAdapter(this, phrases);
		} else {
			adapter.setPhrases(phrases);
		}
		listView.setAdapter(adapter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		refreshPhrases();
	}

	private class PhraseAdapter extends BaseAdapter implements View.OnClickListener {
		private Context context;
		private List phrases;

		@Override
		public Object getItem(int position) {
			return getPhrase(position);
		}

		public PhraseAdapter(Context context, List phrases) {
			this.context = context;
			this.phrases = phrases;
		}

		public void setPhrases(List phrases) {
			this.phrases = phrases;
		}

		@Override
		public int getCount() {
			return phrases != null ? phrases.size() : 0;
		}

		public CommonPhraseManager.Phrase getPhrase(int position) {
			// Out-of-range positions give null, and bindView and showEditDialog read phrase.text
			// without a null check, so callers must pass a valid index.
			return position >= 0 && position < getCount() ?
					(CommonPhraseManager.Phrase) phrases.get(position):
					null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return bindView(position, convertView, parent,
					R.layout.quick_text_list_item);
		}

		private View bindView(int position, View convertView,
				ViewGroup parent, int resId) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						resId, parent, false);
				holder = new ViewHolder();
				holder.textView = (TextView) convertView
						.findViewById(R.id.text);
				holder.deleteButton = (ImageView) convertView.findViewById(R.id.delete);
				holder.deleteButton.setOnClickListener(this);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Rows are recycled, so the row's position is stored again on each bind; otherwise a
			// reused row's delete button would point at the row it showed before.
			holder.deleteButton.setTag(Integer.valueOf(position));

			CommonPhraseManager.Phrase phrase = getPhrase(position);
			holder.textView.setText(phrase.text);

			return convertView;
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			Object data = v.getTag();
			// A view with no Integer tag keeps -1 and is ignored; only the delete id is acted on.
			int pos = -1;
			if (data != null && data instanceof Integer) {
				pos = ((Integer) data).intValue();
			}
			if (pos >= 0) {
				switch (id) {
					case R.id.delete:
						confirmDelete(pos);
						break;
				}
			}
		}

		private class ViewHolder {
			public TextView textView;
			public ImageView deleteButton;
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		showEditDialog(position);
	}

	private void showAddDialog() {
		CustomAlertDialog dialog = new CustomAlertDialog(this);
		dialog.setTitle(R.string.add_common_phrases);
		View view = LayoutInflater.from(this).inflate(
				R.layout.normal_one_mid_editbox, null);
		dialog.setCustomView(view);
		// The dialog stays open after OK so that empty input can show the warning and the user can
		// type again; the listener closes it only after the phrase is added.
		dialog.setDismissOnPositive(false);
		dialog.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CharSequence text = readInput(dialog);
						if (text == null || text.length() == 0) {
							showEmptyWarning();
						} else {
							addPhrase(text);
							dialog.dismiss();
						}
					}
				});
		dialog.setNegativeButton(getString(R.string.cancel), null);
		dialog.show();
	}

	private void addPhrase(CharSequence text) {
		CommonPhraseManager.Phrase phrase = new CommonPhraseManager.Phrase();
		phrase.text = text;
		phrase.resId = -1;
		// New phrases go to the end of the list; resId -1 is set the same way in replacePhrase.
		phrases.add(phrase);
		adapter.notifyDataSetChanged();
		dirty = true;
	}

	private void deletePhrase(int position) {
		// The phrase is taken from the adapter by index and then removed from the shared list as
		// an object; dirty is set even when the index is out of range.
		if (position >= 0 && position < adapter.getCount()) {
			CommonPhraseManager.Phrase phrase = adapter.getPhrase(position);
			phrases.remove(phrase);
			adapter.notifyDataSetChanged();
		}
		dirty = true;
	}

	/**
	 * Removes the old entry and inserts the new text at the same index; for example, with [A, B,
	 * C], replacing position 1 with X gives [A, C] after the delete and then [A, X, C].
	 */
	private void replacePhrase(int position, CharSequence text) {
		deletePhrase(position);
		CommonPhraseManager.Phrase phrase = new CommonPhraseManager.Phrase();
		phrase.text = text;
		phrase.resId = -1;
		phrases.add(position, phrase);
		adapter.notifyDataSetChanged();
		dirty = true;
	}

	private CharSequence readInput(DialogInterface dialog) {
		CustomAlertDialog d = (CustomAlertDialog) dialog;
		EditText editText = (EditText) d.findViewById(R.id.mid_editbox);
		// Text is trimmed, so input made only of spaces counts as empty and brings up the warning.
		return editText.getText().toString().trim();
	}

	private void showEmptyWarning() {
		CustomAlertDialog dialog = new CustomAlertDialog(this);
		dialog.setMessage(getString(R.string.quick_text_not_empty));
		dialog.setTitle(R.string.warning);
		dialog.setPositiveButton(getString(R.string.ok), null);
		dialog.show();
	}

	/**
	 * The position is captured when the dialog opens, so it must still match the same row when OK
	 * is pressed.
	 */
	private void confirmDelete(final int position) {
		CustomAlertDialog dialog = new CustomAlertDialog(this);
		dialog.setMessage(getString(R.string.delete_common_phrases));
		dialog.setTitle(R.string.delete);
		dialog.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						deletePhrase(position);
					}
				});
		dialog.setNegativeButton(getString(R.string.cancel), null);
		dialog.show();
	}

	private void showEditDialog(final int position) {
		CustomAlertDialog dialog = new CustomAlertDialog(this);
		View view = LayoutInflater.from(this).inflate(
				R.layout.normal_one_mid_editbox, null);
		EditText editText = (EditText) view.findViewById(R.id.mid_editbox);
		// The edit box starts with the current text, so OK with no change still replaces the entry
		// and marks the list dirty.
		CommonPhraseManager.Phrase phrase = adapter.getPhrase(position);
		editText.setText(phrase.text);
		dialog.setCustomView(view);
		dialog.setTitle(R.string.edit_common_phrases);
		dialog.setDismissOnPositive(false);
		dialog.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CharSequence text = readInput(dialog);
						if (text == null || text.length() == 0) {
							showEmptyWarning();
						} else {
							replacePhrase(position, text);
							dialog.dismiss();
						}
					}
				});
		dialog.setNegativeButton(getString(R.string.cancel), null);
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CommonPhraseManager manager = CommonPhraseManager.getInstance();
		// Writing back needs a loaded manager, so edits from a screen closed before loading
		// finished are dropped.
		if (manager.isLoaded()) {
			if (phrases != null && dirty) {
				manager.setPhrases(phrases);
			}
		}
		// refreshList runs even when nothing was written back; clearing the listener afterwards
		// stops the manager from calling this destroyed activity.
		manager.refreshList();
		manager.setLoadListener(null);
	}

	@Override
	public void OnReadComplete(ArrayList phrases) {
		CommonPhraseManager manager = CommonPhraseManager.getInstance();
		addButton.setEnabled(true);
		manager.setLoadListener(null);
		progressBar.setVisibility(View.INVISIBLE);
		listView.setVisibility(View.VISIBLE);
		updateAdapter();
	}

}
