package app.chat.ui;

import android.annotation.SuppressLint;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;

import app.adapter.ChannelPagerAdapter;
import app.adapter.ChatMessageAdapter;
import app.adapter.EmoteAdapter;
import app.adapter.EmoteGridAdapter;
import app.adapter.EmoteSuggestionAdapter;
import app.adapter.EmoticonGridAdapter;
import app.chat.emoticon.AppSettings;
import app.chat.emoticon.AuthData;
import app.chat.emoticon.ChatBuffer;
import app.data.StreamData;
import app.ui.theme.DisplayUtils;
import common.ui.toast.MessageToast;
import l.a.a.a.c0;
import org.telnovik.R;
import org.telnovik.view.activity.MainActivity;
import org.telnovik.view.custom.CustomMultiAutoCompleteTextView;
import tasks.AppExecutors;

public class ChatFragment extends Fragment implements ServiceConnection, ComponentCallbacks2 {

	/**
	 * LinkedHashSet keeps names in insertion order and drops duplicates.
	 */
	public LinkedHashSet<String> blockedNames = new LinkedHashSet<>();

	public CustomMultiAutoCompleteTextView chatInput;

	public EmoticonGridAdapter adapterHolder;
	public LinearLayout bottomBar, bottomPanel, bottomPanel2;
	public ImageView closeIcon, emoteIcon, historyButton;
	public ImageButton sendButton;
	public TextView emoteHowToText, statusText;
	public GridView emoteGrid, badgeGrid, cheerGrid;

	public EmoteAdapter channelInfo;
	public EmoteGridAdapter badgeAdapter;
	public EmoteSuggestionAdapter chatLoader;

	public RelativeLayout inputLayout;
	public RelativeLayout loadingLayout;

	public TextView
			bttvTabButton,
			chatTitle,
			descriptionText,
			errorText,
			favHeaderText,
			subtitleText,
			goToChannelText,
			titleView;

	public ViewPager viewPager;
	public ChannelPagerAdapter pagerAdapter;

	public MainActivity activity;
	public View.OnKeyListener keyListener;
	public StreamData streamData;

	public ImageView logoView;
	public boolean emoteSheetOpen, chatEnabled, isMuted;

	public Long roomId;
	public String channelName;
	public String channelDisplayName;
	public final String logTag;
	public final String prefsName;

	public final String[] emoticons = {
		":(", ":)", ":/", "B)", "O_o", "<3",
		"R)", ":>", ":7", ";P", ":O", ":|",
		":s", ":D", ">(", ";)", "#/", "<]", ":P"
	};

	// Finds the chat input, its buttons and the emote grids, applies the theme colors and sets their listeners
	@SuppressLint("ClickableViewAccessibility")
	private void setupEmoteViews(View view) {
		// Each view is looked up only while its field is null, so later calls keep using the views
		// found on the first call.
		if (chatInput == null) {
			chatInput = view.findViewById(R.id.input);
			chatInput.setChatFragment(this);
		}
		if (loadingLayout == null) {
			loadingLayout = view.findViewById(R.id.emote_loading_panel);
			// The loading panel starts visible. On the first call emoteGrid is still null, so the
			// check below leaves the panel showing.
			loadingLayout.setVisibility(View.VISIBLE);
		}
		// Hide the emote loading screen
		if (emoteGrid != null && emoteGrid.getCount() > 0) {
			loadingLayout.setVisibility(View.GONE);
		}
		// The view is looked up again if its drawable has been cleared, not only when the field is
		// null.
		if (emoteIcon == null || emoteIcon.getDrawable() == null) {
			emoteIcon = view.findViewById(R.id.emoticonsButton);
			Drawable emoteIconDrawable = activity.getResources().getDrawable(R.drawable.emote_menu_button);
			if (emoteIconDrawable != null) {
				if (MainActivity.amoledTheme) {
					emoteIconDrawable.setColorFilter(activity.getResources().getColor(R.color.dark_theme_text_color), PorterDuff.Mode.SRC_ATOP);
					emoteIcon.setImageDrawable(emoteIconDrawable);
				} else if (AppSettings.getInstance(activity).isDarkTheme()) {
					emoteIconDrawable.setColorFilter(activity.getResources().getColor(R.color.dark_theme_text_color), PorterDuff.Mode.SRC_ATOP);
					emoteIcon.setImageDrawable(emoteIconDrawable);
				} else {
					emoteIconDrawable.setColorFilter(AppSettings.getInstance(activity).getThemeColor(), PorterDuff.Mode.SRC_ATOP);
					emoteIcon.setImageDrawable(emoteIconDrawable);
				}
			}
		}
		if (historyButton == null || historyButton.getDrawable() == null) {
			historyButton = view.findViewById(R.id.historyButton);
			Drawable historyButtonDrawable = activity.getResources().getDrawable(R.drawable.baseline_history_white_36);
			if (historyButtonDrawable != null) {
				if (MainActivity.amoledTheme) {
					// The filter is set on the ImageView rather than on the drawable, so it still
					// applies after setImageDrawable replaces the image.
					historyButton.setColorFilter(activity.getResources().getColor(R.color.dark_theme_text_color), PorterDuff.Mode.SRC_ATOP);
					historyButton.setImageDrawable(historyButtonDrawable);
				} else if (AppSettings.getInstance(activity).isDarkTheme()) {
					historyButton.setColorFilter(activity.getResources().getColor(R.color.dark_theme_text_color), PorterDuff.Mode.SRC_ATOP);
					historyButton.setImageDrawable(historyButtonDrawable);
				} else {
					historyButton.setColorFilter(AppSettings.getInstance(activity).getThemeColor(), PorterDuff.Mode.SRC_ATOP);
					historyButton.setImageDrawable(historyButtonDrawable);
				}
			}
		}
		if (sendButton == null || sendButton.getDrawable() == null) {
			sendButton = view.findViewById(R.id.sendButton);
			Drawable tempbutton = activity.getResources().getDrawable(R.drawable.input_send);
			Drawable tempbutton2 = activity.getResources().getDrawable(R.drawable.input_circle_normal);
			// Only the circle background is tinted; the send icon keeps its own colors.
			if (tempbutton2 != null) {
				if (AppSettings.getInstance(activity).isDarkTheme()) {
					tempbutton2.setColorFilter(getResources().getColor(R.color.dark_theme_text_color), PorterDuff.Mode.SRC_ATOP);
				} else {
					tempbutton2.setColorFilter(AppSettings.getInstance(activity).getThemeColor(), PorterDuff.Mode.SRC_ATOP);
				}
				// This runs after the dark-theme branch, so the AMOLED tint replaces whichever
				// tint was set there.
				if (MainActivity.amoledTheme) {
					tempbutton2.setColorFilter(getResources().getColor(R.color.dark_theme_text_color), PorterDuff.Mode.SRC_ATOP);
				}
				sendButton.setBackground(tempbutton2);
			}
			if (tempbutton != null) {
				sendButton.setImageDrawable(tempbutton);
			}
		}

		if (inputLayout == null) {
			inputLayout = view.findViewById(R.id.inputLayout);
			if (AppSettings.getInstance(activity).isDarkTheme()) {
				inputLayout.setBackgroundColor(activity.getResources().getColor(R.color.dark_theme_background_color));
			}
			// Set after the dark background, so AMOLED black takes precedence when both apply.
			if (MainActivity.amoledTheme) {
				inputLayout.setBackgroundColor(activity.getResources().getColor(R.color.mchat_black));
			}
		}

		if (AppSettings.getInstance(activity).isDarkTheme()) {
			chatInput.setHintTextColor(activity.getResources().getColor(R.color.dark_theme_hint_text));
		} else if (MainActivity.amoledTheme) {
			chatInput.setHintTextColor(activity.getResources().getColor(R.color.dark_theme_hint_text));
		} else {
			chatInput.setHintTextColor(activity.getResources().getColor(R.color.mchat_grey));
		}
		chatInput.setOnKeyListener(keyListener);
		chatInput.setTextSize(AppSettings.getInstance(activity).getTextSize());
		// No fullscreen and no extract UI keep the chat visible while typing in landscape. The
		// flags are ORed into the existing IME options.
		chatInput.setImeOptions(chatInput.getImeOptions() | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEND);
		chatInput.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_CLASS_TEXT);
		chatInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A username containing "justinfan" is treated as not logged in. Every input
				// handler here shows the login toast for it instead of acting. Toast failures are
				// swallowed.
				if (AppSettings.getInstance(getMainActivity(ChatFragment.this)).getUsername().contains("justinfan")) {
					try {
						if (getMainActivity(ChatFragment.this) != null && !getMainActivity(ChatFragment.this).isFinishing()) {
							MessageToast.show(getMainActivity(ChatFragment.this), getString(R.string.please_login_before), 0, 4);
						}
					} catch (Exception e) {
					}
				}
				// Returning false leaves the editor action unconsumed, so it is passed on to the
				// default handling. This listener never sends a message itself.
				return false;
			}
		});

		if (bottomPanel2 == null || emoteGrid == null) {
			bottomPanel2 = view.findViewById(R.id.twitch_emoticons_section);
			emoteGrid = view.findViewById(R.id.bttv_grid);
			badgeGrid = view.findViewById(R.id.ffz_grid);
			cheerGrid = view.findViewById(R.id.fav_grid);
			// This grid reads its items from getBadgeAdapter, whose adapter is set on emoteGrid
			// further down. Every item must be an AuthData.
			emoteGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// A trailing space separates the next emote code from this one.
					getInputField(ChatFragment.this).append(((AuthData) getBadgeAdapter(ChatFragment.this).getItem(position)).code + " ");
				}
			});
			emoteGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					AppSettings.getInstance(getMainActivity(ChatFragment.this)).addFavorite(((AuthData) getBadgeAdapter(ChatFragment.this).getItem(position)).code);
					getSuggestionHelper(ChatFragment.this).refresh();
					return true;
				}
			});
			// This grid reads its items from getEmoteAdapter, matching the EmoteAdapter set on
			// badgeGrid further down.
			badgeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					getInputField(ChatFragment.this).append(((AuthData) getEmoteAdapter(ChatFragment.this).getItem(position)).code + " ");
				}
			});
			badgeGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					AppSettings.getInstance(getMainActivity(ChatFragment.this)).addFavorite(((AuthData) getEmoteAdapter(ChatFragment.this).getItem(position)).code);
					getSuggestionHelper(ChatFragment.this).refresh();
					return true;
				}
			});
			cheerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						// When this check on the favorite's text passes, the text is appended
						// unchanged. Otherwise it is treated as a regex.
						if (c0.f((CharSequence) getSuggestionHelper(ChatFragment.this).getItem(position).toString())) {
							getInputField(ChatFragment.this).append(getSuggestionHelper(ChatFragment.this).getItem(position) + " ");
						} else {
							// The favorite is a pattern: insert every emoticon code it matches
							Pattern pattern = Pattern.compile(getSuggestionHelper(ChatFragment.this).getItem(position).toString());
							for (String _emoticon : getSmileyCodes(ChatFragment.this)) {
								if (pattern.matcher(_emoticon).matches()) {
									getInputField(ChatFragment.this).append(_emoticon + " ");
								}
							}
						}
					} catch (Exception e) {
						// An invalid regex, or any other exception in the block above, falls back
						// to appending the favorite text as it is.
						getInputField(ChatFragment.this).append(getSuggestionHelper(ChatFragment.this).getItem(position) + " ");
					}
				}
			});
			cheerGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					String itemToAdd = getSuggestionHelper(ChatFragment.this).getItem(position).toString();
					AppSettings.getInstance(getMainActivity(ChatFragment.this)).removeFavorite(itemToAdd);
					getSuggestionHelper(ChatFragment.this).refresh();
					return true;
				}
			});
		}

		final int emoteSize;
		// Settings above 18 use twice the emote size. Anything 18 or below gets a fixed 18 dp
		// times 2.4. If dpToPx gives 36 px for 18 dp, the column is 86 px, because the cast drops
		// the 0.4. With the same scale, a setting of 24 gives 48 × 2 = 96 px.
		if (AppSettings.getInstance(activity).getEmoteSize() > 18) {
			emoteSize = DisplayUtils.dpToPx(activity, AppSettings.getInstance(activity).getEmoteSize()) * 2;
		} else {
			emoteSize = (int) (DisplayUtils.dpToPx(activity, 18) * 2.4);
		}
		emoteGrid.setColumnWidth(emoteSize);
		badgeGrid.setColumnWidth(emoteSize);
		cheerGrid.setColumnWidth(emoteSize);

		if (emoteHowToText == null) {
			emoteHowToText = view.findViewById(R.id.emotehowto_text_view);
			if (!MainActivity.amoledTheme) {
				emoteHowToText.setTextColor(AppSettings.getInstance(activity).getThemeColor());
			} else {
				emoteHowToText.setTextColor(activity.getResources().getColor(R.color.white));
			}
		}

		if (statusText == null) {
			statusText = view.findViewById(R.id.emotehow_enable);
			statusText.setTextColor(AppSettings.getInstance(activity).getThemeColor());
			statusText.setVisibility(View.GONE);
		}
		// This check runs before the adapter is created. On the first call the loading panel stays
		// visible; on later calls it is hidden.
		if (badgeAdapter != null) {
			loadingLayout.setVisibility(View.GONE);
		}

		if (badgeAdapter == null) {
			badgeAdapter = new EmoteGridAdapter(activity);
			emoteGrid.setAdapter(badgeAdapter);
		}

		if (channelInfo == null) {
			channelInfo = new EmoteAdapter(activity);
			badgeGrid.setAdapter(channelInfo);
		}

		// chatLoader wraps both emote adapters, so they must be created above first. The twitch
		// source is attached only if adapterHolder was set before this call.
		if (chatLoader == null) {
			chatLoader = new EmoteSuggestionAdapter(badgeAdapter, channelInfo, activity);
			cheerGrid.setAdapter(chatLoader);
			chatLoader.refresh();
			if (adapterHolder != null) {
				chatLoader.setTwitchSource(adapterHolder);
			}
		}

		if (bottomPanel == null) {
			bottomPanel = view.findViewById(R.id.line_horizontal);
			bottomPanel.setPadding(0, 0, 0, 0);
			GradientDrawable border = new GradientDrawable();
			border.setShape(GradientDrawable.RECTANGLE);
			final float scale = activity.getResources().getDisplayMetrics().density;
			// GradientDrawable takes corner radii as x and y pairs, in the order top-left,
			// top-right, bottom-right, bottom-left. Only the top corners are rounded, by 5 dp
			// each. At density 3 that is 15 px.
			float[] radii = new float[8];
			radii[0] = 5 * scale;
			radii[1] = 5 * scale;
			radii[2] = 5 * scale;
			radii[3] = 5 * scale;
			radii[4] = 0;
			radii[5] = 0;
			radii[6] = 0;
			radii[7] = 0;
			border.setCornerRadii(radii);
			border.setColor(AppSettings.getInstance(activity).getThemeColor());
			bottomPanel.setBackground(border);
		}

		// closeIcon is not looked up in this method, so it must already be assigned before this
		// method runs.
		closeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChannelPagerAdapter channelPageAdapter = getPagerAdapter(ChatFragment.this);
				// getPageAdapter can return null for the current page. In that case the overlay
				// stays and nothing is flushed.
				ChatMessageAdapter messageAdapter = channelPageAdapter.getPageAdapter(getPager(ChatFragment.this).getCurrentItem());
				if (messageAdapter != null) {
					hideOverlayButton();
					messageAdapter.unholdAndFlush();
				}
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppSettings.getInstance(getMainActivity(ChatFragment.this)).getUsername().contains("justinfan")) {
					if (getMainActivity(ChatFragment.this) != null && !getMainActivity(ChatFragment.this).isFinishing()) {
						try {
							MessageToast.show(getMainActivity(ChatFragment.this), getString(R.string.please_login_before), 0, 4);
						} catch (Exception e) {
						}
					}
				} else {
					// The text is read and sent before TextKeyListener.clear empties the field.
					sendMessage(getInputField(ChatFragment.this).getText().toString(), false);
					TextKeyListener.clear(getInputField(ChatFragment.this).getText());
					if (AppSettings.getInstance(getMainActivity(ChatFragment.this)).hideKeyboardOnSend()) {
						InputMethodManager lManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						if (lManager != null) {
							lManager.hideSoftInputFromWindow(getInputField(ChatFragment.this).getWindowToken(), 0);
						}
					}
					// The cursor is hidden after sending. Touching the input shows it again.
					getInputField(ChatFragment.this).setCursorVisible(false);
					if (getSuggestionsLayout(ChatFragment.this).getVisibility() == View.VISIBLE) {
						getSuggestionsLayout(ChatFragment.this).setVisibility(View.GONE);
					}
				}
			}
		});

		historyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppSettings.getInstance(getMainActivity(ChatFragment.this)).getUsername().contains("justinfan")) {
					try {
						if (getMainActivity(ChatFragment.this) != null && !getMainActivity(ChatFragment.this).isFinishing()) {
							MessageToast.show(getMainActivity(ChatFragment.this), getString(R.string.please_login_before), 0, 4);
						}
					} catch (Exception e) {
					}
				} else {
					if (getMainActivity(ChatFragment.this) != null) {
						PopupMenu popupMenu = new PopupMenu(getMainActivity(ChatFragment.this), v);
						// An empty history shows a toast instead of an empty popup. Picking an
						// entry sends its title as a message.
						if (getUniqueUsers(ChatFragment.this).size() > 0) {
							for (String uniqueUser : getUniqueUsers(ChatFragment.this)) {
								popupMenu.getMenu().add(uniqueUser);
							}
							popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									sendMessage(String.valueOf(item.getTitle()), false);
									return false;
								}
							});
							popupMenu.show();
						} else {
							try {
								if (getMainActivity(ChatFragment.this) != null && !getMainActivity(ChatFragment.this).isFinishing()) {
									MessageToast.show(getMainActivity(ChatFragment.this), getMainActivity(ChatFragment.this).getResources().getString(R.string.no_history), 0, 3);
								}
							} catch (Exception e) {
							}
						}
					}
				}
			}
		});

		emoteIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppSettings.getInstance(getMainActivity(ChatFragment.this)).getUsername().contains("justinfan")) {
					try {
						if (getMainActivity(ChatFragment.this) != null && !getMainActivity(ChatFragment.this).isFinishing()) {
							MessageToast.show(getMainActivity(ChatFragment.this), getString(R.string.please_login_before), 0, 4);
						}
					} catch (Exception e) {
					}
				} else {
					// INVISIBLE also counts as open. The sheet slides down over 200 ms and is set
					// GONE only when the animation ends.
					if (getSuggestionsLayout(ChatFragment.this).getVisibility() == View.VISIBLE || getSuggestionsLayout(ChatFragment.this).getVisibility() == View.INVISIBLE) {
						TranslateAnimation animate = new TranslateAnimation(0, 0, 0, getSuggestionsLayout(ChatFragment.this).getHeight());
						animate.setDuration(200);
						animate.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								getSuggestionsLayout(ChatFragment.this).setVisibility(View.GONE);
							}
						});
						getSuggestionsLayout(ChatFragment.this).startAnimation(animate);
						getOverlayGroup(ChatFragment.this).setVisibility(View.GONE);
						getEmptyFavoritesView(ChatFragment.this).setVisibility(View.GONE);
						getChatContainer(ChatFragment.this).setVisibility(View.GONE);
					} else {
						// The layout is made VISIBLE before the slide-up so that it is drawn
						// during the 250 ms animation.
						getSuggestionsLayout(ChatFragment.this).setVisibility(View.VISIBLE);
						TranslateAnimation animate = new TranslateAnimation(0, 0, getSuggestionsLayout(ChatFragment.this).getHeight(), 0);
						animate.setDuration(250);
						getSuggestionsLayout(ChatFragment.this).startAnimation(animate);

						// Reopening restores the section that was showing when the sheet closed:
						// the first of bottom panel, emote grid, badge grid and favorites grid
						// that is still VISIBLE is shown again with its tab label bold. If none is
						// visible, it falls back to the bottom panel.
						if (getBottomPanel(ChatFragment.this).getVisibility() == View.VISIBLE) {
							getBottomPanel(ChatFragment.this).setVisibility(View.VISIBLE);
							getEmoteGridView(ChatFragment.this).setVisibility(View.GONE);
							getBadgeGridView(ChatFragment.this).setVisibility(View.GONE);
							getCheerGridView(ChatFragment.this).setVisibility(View.GONE);
							getEmptyFavoritesView(ChatFragment.this).setVisibility(View.GONE);
							getChatContainer(ChatFragment.this).setVisibility(View.GONE);
							getChatTitle(ChatFragment.this).setTypeface(null, Typeface.BOLD);
							getStreamTitle(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							getUptimeText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							getErrorText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							getOverlayGroup(ChatFragment.this).setVisibility(View.VISIBLE);
						} else if (getEmoteGridView(ChatFragment.this).getVisibility() == View.VISIBLE) {
							getBottomPanel(ChatFragment.this).setVisibility(View.GONE);
							getEmoteGridView(ChatFragment.this).setVisibility(View.VISIBLE);
							getBadgeGridView(ChatFragment.this).setVisibility(View.GONE);
							getCheerGridView(ChatFragment.this).setVisibility(View.GONE);
							getEmptyFavoritesView(ChatFragment.this).setVisibility(View.GONE);
							getChatContainer(ChatFragment.this).setVisibility(View.GONE);
							getChatTitle(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							getStreamTitle(ChatFragment.this).setTypeface(null, Typeface.BOLD);
							getUptimeText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							getErrorText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							getOverlayGroup(ChatFragment.this).setVisibility(View.VISIBLE);
						} else if (getBadgeGridView(ChatFragment.this).getVisibility() == View.VISIBLE) {
							getBottomPanel(ChatFragment.this).setVisibility(View.GONE);
							getEmoteGridView(ChatFragment.this).setVisibility(View.GONE);
							getBadgeGridView(ChatFragment.this).setVisibility(View.VISIBLE);
							getCheerGridView(ChatFragment.this).setVisibility(View.GONE);
							getEmptyFavoritesView(ChatFragment.this).setVisibility(View.GONE);
							getChatContainer(ChatFragment.this).setVisibility(View.GONE);
							getChatTitle(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							getStreamTitle(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							getUptimeText(ChatFragment.this).setTypeface(null, Typeface.BOLD);
							getErrorText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							getOverlayGroup(ChatFragment.this).setVisibility(View.VISIBLE);
						} else if (getCheerGridView(ChatFragment.this).getVisibility() == View.VISIBLE) {
							getBottomPanel(ChatFragment.this).setVisibility(View.GONE);
							getEmoteGridView(ChatFragment.this).setVisibility(View.GONE);
							getBadgeGridView(ChatFragment.this).setVisibility(View.GONE);
							getCheerGridView(ChatFragment.this).setVisibility(View.VISIBLE);
							getEmptyFavoritesView(ChatFragment.this).setVisibility(View.GONE);
							getChatContainer(ChatFragment.this).setVisibility(View.GONE);
							getChatTitle(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							getStreamTitle(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							getUptimeText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							getErrorText(ChatFragment.this).setTypeface(null, Typeface.BOLD);
							getOverlayGroup(ChatFragment.this).setVisibility(View.VISIBLE);
						} else {
							getBottomPanel(ChatFragment.this).setVisibility(View.VISIBLE);
							getEmoteGridView(ChatFragment.this).setVisibility(View.GONE);
							getBadgeGridView(ChatFragment.this).setVisibility(View.GONE);
							getCheerGridView(ChatFragment.this).setVisibility(View.GONE);
							getEmptyFavoritesView(ChatFragment.this).setVisibility(View.GONE);
							getChatContainer(ChatFragment.this).setVisibility(View.GONE);
							getChatTitle(ChatFragment.this).setTypeface(null, Typeface.BOLD);
							getStreamTitle(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							getUptimeText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							getErrorText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							getOverlayGroup(ChatFragment.this).setVisibility(View.VISIBLE);
						}
						// The keyboard is hidden so it does not cover the sheet that just opened.
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null) {
							imm.hideSoftInputFromWindow(getInputField(ChatFragment.this).getWindowToken(), 0);
						}
						if (getPagerAdapter(ChatFragment.this) != null && getPager(ChatFragment.this) != null) {
							ChannelPagerAdapter channelPageAdapter = getPagerAdapter(ChatFragment.this);
							ChatMessageAdapter messageAdapter = channelPageAdapter.getPageAdapter(getPager(ChatFragment.this).getCurrentItem());
							if (messageAdapter != null) {
								// Messages are held while the sheet is open. Only the close icon's
								// handler calls unholdAndFlush, so the held messages stay back
								// until that icon is pressed.
								messageAdapter.holdMessages();
							}
						}
					}
				}
			}
		});

		chatInput.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Touching the input leaves fullscreen whenever the info panel is visible. This
				// happens before the login check.
				if (getInfoPanel(ChatFragment.this) != null) {
					if (getInfoPanel(ChatFragment.this).getVisibility() == View.VISIBLE) {
						setFullscreen(ChatFragment.this, false);
					}
				}

				if (AppSettings.getInstance(getMainActivity(ChatFragment.this)).getUsername().contains("justinfan")) {
					try {
						if (getMainActivity(ChatFragment.this) != null && !getMainActivity(ChatFragment.this).isFinishing()) {
							MessageToast.show(getMainActivity(ChatFragment.this), getMainActivity(ChatFragment.this).getResources().getString(R.string.please_login_before), 0, 4);
						}
					} catch (Exception e) {
					}
				} else {
					// Touching the input always runs the slide-down, even when the sheet is
					// already GONE.
					getOverlayGroup(ChatFragment.this).setVisibility(View.GONE);
					TranslateAnimation animate = new TranslateAnimation(0, 0, 0, getSuggestionsLayout(ChatFragment.this).getHeight());
					animate.setDuration(200);
					animate.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							getSuggestionsLayout(ChatFragment.this).setVisibility(View.GONE);
						}
					});
					getSuggestionsLayout(ChatFragment.this).startAnimation(animate);
					getInputField(ChatFragment.this).setCursorVisible(true);
				}
				// Returning false lets the touch reach the text field, so it still takes focus and
				// places the cursor.
				return false;
			}
		});

		if (chatTitle == null) {
			chatTitle = view.findViewById(R.id.twitch_text_view);
			bttvTabButton = view.findViewById(R.id.bttv_text_view);
			subtitleText = view.findViewById(R.id.ffz_text_view);
			errorText = view.findViewById(R.id.fav_text_view);
			titleView = view.findViewById(R.id.refresh_emotes_textview);
			chatTitle.setTextColor(activity.getResources().getColor(R.color.white));
			bttvTabButton.setTextColor(activity.getResources().getColor(R.color.white));
			subtitleText.setTextColor(activity.getResources().getColor(R.color.white));
			errorText.setTextColor(activity.getResources().getColor(R.color.white));
			titleView.setTextColor(activity.getResources().getColor(R.color.white));
			bttvTabButton.setTypeface(null, Typeface.NORMAL);
			subtitleText.setTypeface(null, Typeface.NORMAL);
			errorText.setTypeface(null, Typeface.NORMAL);
			chatTitle.setTypeface(null, Typeface.BOLD);
		}

		chatTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getBottomPanel(ChatFragment.this).setVisibility(View.VISIBLE);
				getEmoteGridView(ChatFragment.this).setVisibility(View.GONE);
				getBadgeGridView(ChatFragment.this).setVisibility(View.GONE);
				getCheerGridView(ChatFragment.this).setVisibility(View.GONE);
				getEmptyFavoritesView(ChatFragment.this).setVisibility(View.GONE);
				getChatContainer(ChatFragment.this).setVisibility(View.GONE);
				getChatTitle(ChatFragment.this).setTypeface(null, Typeface.BOLD);
				getStreamTitle(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
				getUptimeText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
				getErrorText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
			}
		});

		bttvTabButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With third-party emotes disabled, the container view is shown in place of this
				// grid.
				if (MainActivity.thirdPartyEmotesEnabled) {
					getChatContainer(ChatFragment.this).setVisibility(View.GONE);
					getEmoteGridView(ChatFragment.this).setVisibility(View.VISIBLE);
				} else {
					getChatContainer(ChatFragment.this).setVisibility(View.VISIBLE);
				}
				getBottomPanel(ChatFragment.this).setVisibility(View.GONE);
				getBadgeGridView(ChatFragment.this).setVisibility(View.GONE);
				getCheerGridView(ChatFragment.this).setVisibility(View.GONE);
				getEmptyFavoritesView(ChatFragment.this).setVisibility(View.GONE);
				getChatTitle(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
				getStreamTitle(ChatFragment.this).setTypeface(null, Typeface.BOLD);
				getUptimeText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
				getErrorText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
			}
		});

		subtitleText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MainActivity.thirdPartyEmotesEnabled) {
					getChatContainer(ChatFragment.this).setVisibility(View.GONE);
					getBadgeGridView(ChatFragment.this).setVisibility(View.VISIBLE);
				} else {
					getChatContainer(ChatFragment.this).setVisibility(View.VISIBLE);
				}

				getBottomPanel(ChatFragment.this).setVisibility(View.GONE);
				getEmoteGridView(ChatFragment.this).setVisibility(View.GONE);
				getCheerGridView(ChatFragment.this).setVisibility(View.GONE);
				getEmptyFavoritesView(ChatFragment.this).setVisibility(View.GONE);
				getChatTitle(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
				getStreamTitle(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
				getUptimeText(ChatFragment.this).setTypeface(null, Typeface.BOLD);
				getErrorText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
			}
		});


		errorText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getBadgeGridView(ChatFragment.this).setVisibility(View.GONE);
				getBottomPanel(ChatFragment.this).setVisibility(View.GONE);
				getEmoteGridView(ChatFragment.this).setVisibility(View.GONE);
				getCheerGridView(ChatFragment.this).setVisibility(View.VISIBLE);
				// The empty-favorites view appears only when the favorites adapter has no items.
				if (getSuggestionHelper(ChatFragment.this).getCount() < 1) {
					getEmptyFavoritesView(ChatFragment.this).setVisibility(View.VISIBLE);
				} else {
					getEmptyFavoritesView(ChatFragment.this).setVisibility(View.GONE);
				}
				getChatContainer(ChatFragment.this).setVisibility(View.GONE);
				getChatTitle(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
				getStreamTitle(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
				getUptimeText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
				getErrorText(ChatFragment.this).setTypeface(null, Typeface.BOLD);
			}
		});

		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Refresh empties both emote adapters and drops adapterHolder, then parts and
					// rejoins the channel so its emotes load again from an empty list. Any
					// exception is caught and discarded, so a failure here shows nothing to the
					// user.
					final ChatBuffer connectedChannel = getCurrentChannel();
					if (connectedChannel != null) {
						getBadgeAdapter(ChatFragment.this).clear();
						setAdapterHolder(ChatFragment.this, null);
						getEmoteAdapter(ChatFragment.this).clear();
						// notifyDataSetChanged and the visibility changes are posted to the main
						// thread, so they run after this handler returns. The part and join calls
						// below can start before them.
						AppExecutors.mainThread().execute(new Runnable() {
							@Override
							public void run() {
								getBadgeAdapter(ChatFragment.this).notifyDataSetChanged();
								getEmoteAdapter(ChatFragment.this).notifyDataSetChanged();
								getLoadingLayout(ChatFragment.this).setVisibility(View.VISIBLE);

								getBottomPanel(ChatFragment.this).setVisibility(View.VISIBLE);
								getEmoteGridView(ChatFragment.this).setVisibility(View.GONE);
								getBadgeGridView(ChatFragment.this).setVisibility(View.GONE);
								getCheerGridView(ChatFragment.this).setVisibility(View.GONE);
								getEmptyFavoritesView(ChatFragment.this).setVisibility(View.GONE);

								getChatContainer(ChatFragment.this).setVisibility(View.GONE);
								getChatTitle(ChatFragment.this).setTypeface(null, Typeface.BOLD);
								getStreamTitle(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
								getUptimeText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
								getErrorText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							}
						});
						// Both flags are cleared before the rejoin so the channel comes back
						// neither logging nor paused.
						connectedChannel.logging = false;
						connectedChannel.paused = false;
						// Rejoin the channel so its emotes are loaded again
						getService().getConnection().partChannel(connectedChannel);
						getService().getConnection().joinChannel(connectedChannel);
					}
				} catch (Exception e) {
				}
			}
		});
	}
}
