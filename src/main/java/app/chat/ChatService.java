package app.chat;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import executor.AppExecutors;

import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import app.ui.theme.DisplayUtils;
import app.ui.theme.NetworkUtils;
import app.chat.emoticon.AppSettings;
import app.chat.emoticon.AuthData;
import app.chat.emoticon.ChatBuffer;
import app.chat.emoticon.ValueWithPosition;
import app.net.api.HttpRequests;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.telnovik.R;
import org.telnovik.gson.Action;
import org.telnovik.gson.BTTV;
import org.telnovik.gson.BTTVChannel;
import org.telnovik.gson.Chatters;
import org.telnovik.gson.Emote;
import org.telnovik.gson.Emoticon;
import org.telnovik.gson.FFZ;
import org.telnovik.gson.FFZRoom;
import org.telnovik.gson.FFZSet;
import org.telnovik.gson.Tier;
import org.telnovik.gson.UserID;
import org.telnovik.services.TwitchIRCService;
import org.telnovik.view.activity.MainActivity;

public class ChatService {
   @NonNull
   public AtomicInteger emoteHeight;

   @NonNull
   public AtomicInteger cheerSize;

   @NonNull
   public AtomicBoolean active;

   @Nullable
   public IrcConnectionThread chatThread;

   public NotificationManager notificationManager;

   public String currentUser;

   public Pattern mentionPattern;

   public SpannableString disconnectMessage;

   public SpannableString timeoutMessage;
   public SpannableString connectedMessage;
   public final Gson gson;
   public final String[] reservedIds;
   public final HashMap<String, Boolean> wideEmotes;
   public final TwitchIRCService ircService;
   public final String scale3x;
   public final String scale2x;
   public final String scale1x;
   public final String emoteSuffix30;
   public final String emoteSuffix20;
   public final String emoteSuffix10;
   public final String suffixTwo;
   public final String suffixOne;
   public final String openParen;
   public final String closeParen;
   public final String emoteSetsTag;
   public final String sentTimestampTag;
   public final String moderatorBadgeTag;
   public final String globalModBadgeTag;
   public final String subGifterBadgeTag;
   public final String bitsLeader1Tag;
   public final String bitsLeader2Tag;
   public final String bitsLeader3Tag;
   public final String adminBadgeTag;
   public final String staffBadgeTag;
   public final String pngType;
   public final String badgeSpacer;
   public final String space;
   public final String badgesTag;
   public final String partnerBadgeTag;
   public final String emptyText;
   public final String premiumBadgeTag;
   public final String turboBadgeTag;
   public final String bitsTag;
   public final String subscriberBadgeTag;
   public final String founderBadgeTag;
   public final String bitsPathTag;
   public final String semicolon;
   public final String displayNameTag;
   public final String colorRed;
   public final String colorBlue;
   public final String colorTeal;
   public final String colorPurple;
   public final String colorGray;
   public final String colonSpace;
   public final String colon;
   public final String emotesTag;
   public final String actionPrefix;
   public final String colorTag;
   public final String slash;
   public final String comma;
   public final String dash;
   public final String atSign;
   public final String pingPrefix;
   public final String pongPrefix;
   public final String welcomeText;
   public final String bang;
   public final String hashSign;
   public final String actionTag;
   public final String whisperPrefix;
   public final String whisperLabel;
   public final String spaceColon;
   public final String dateTimePattern;
   public final String timePattern;
   public final DateTimeFormatter dateTimeFormatter;
   public final DateTimeFormatter timeFormatter;
   public final String emptyString;
   public final String escapedLessThan;
   public final String lessThanChar;
   public final String escapedGreaterThan;
   public final String greaterThanChar;
   public final String zeroText;
   public final String whisperTag;
   public final String censorMask;
   public final String connectedToText;
   public final String banDurationTag;
   public final String secondsSuffix;
   public final String timedOutFor;
   public final String timedOutPhrase;
   public final String bannedSuffix;
   public final String clearedMessage;
   public final String targetUserIdTag;
   public final String systemMsgTag;
   public final String whitespaceEscape;
   public final String userNoticeCommand;
   public final String loginTag;
   public final String blockedWordA;
   public final String blockedWordB;
   public final Pattern specialCharRegex;

   public ChatService(TwitchIRCService ircService) {
      gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
      specialCharRegex = Pattern.compile("[$&+,:;=?@#|]");
      reservedIds = new String[]{"7", "5", "1", "2", "12", "13", "9", "11", "14", "3", "8", "4", "10", "6"};
      wideEmotes = new HashMap<>();
      scale3x = "3x";
      scale2x = "2x";
      scale1x = "1x";
      emoteSuffix30 = "3.0";
      emoteSuffix20 = "2.0";
      emoteSuffix10 = "1.0";
      suffixTwo = "2";
      suffixOne = "1";
      openParen = "(";
      closeParen = ")";
      emoteSetsTag = "emote-sets=";
      sentTimestampTag = "tmi-sent-ts=";
      moderatorBadgeTag = "moderator/";
      globalModBadgeTag = "global_mod/";
      subGifterBadgeTag = "sub-gifter";
      bitsLeader1Tag = "bits-leader/1";
      bitsLeader2Tag = "bits-leader/2";
      bitsLeader3Tag = "bits-leader/3";
      adminBadgeTag = "admin/";
      staffBadgeTag = "staff/";
      pngType = "png";
      badgeSpacer = "  ";
      space = " ";
      badgesTag = "badges=;";
      partnerBadgeTag = "partner/";
      emptyText = "";
      premiumBadgeTag = "premium/";
      turboBadgeTag = "turbo/";
      bitsTag = "bits=";
      subscriberBadgeTag = "subscriber/";
      founderBadgeTag = "founder/";
      bitsPathTag = "bits/";
      semicolon = ";";
      displayNameTag = "display-name=";
      colorRed = "#f43021";
      colorBlue = "#0099fe";
      colorTeal = "#1db2a5";
      colorPurple = "#9c3ee8";
      colorGray = "#979797";
      colonSpace = ": ";
      colon = ":";
      emotesTag = "emotes=";
      actionPrefix = "/me";
      colorTag = "color=";
      slash = "/";
      comma = ",";
      dash = "-";
      atSign = "@";
      pingPrefix = "PING ";
      pongPrefix = "PONG ";
      welcomeText = "Welcome";
      bang = "!";
      hashSign = "#";
      actionTag = ":\u0001ACTION";
      whisperPrefix = "WHISPER ";
      whisperLabel = "WHISPER: ";
      spaceColon = " :";
      dateTimePattern = "[MM/dd][HH:mm]";
      timePattern = "[HH:mm]";
      dateTimeFormatter = DateTimeFormat.forPattern(dateTimePattern);
      timeFormatter = DateTimeFormat.forPattern(timePattern);
      emptyString = "";
      escapedLessThan = "\\&lt\\;";
      lessThanChar = "\\<";
      escapedGreaterThan = "\\&gt\\;";
      greaterThanChar = "\\>";
      zeroText = "0";
      whisperTag = "WHISPER";
      censorMask = "********";
      connectedToText = "connected to";
      banDurationTag = "ban-duration=";
      secondsSuffix = " seconds.";
      timedOutFor = " has been timed out for ";
      timedOutPhrase = "has been timed out for";
      bannedSuffix = " has been banned.";
      clearedMessage = "Chat was cleared by a moderator. (Does not apply to MChat)";
      targetUserIdTag = "target-user-id";
      systemMsgTag = "system-msg=";
      whitespaceEscape = "\\s";
      userNoticeCommand = "USERNOTICE";
      loginTag = "login=";
      blockedWordA = "PedoBear";
      blockedWordB = "FapFapFap";
      chatThread = null;
      emoteHeight = new AtomicInteger();
      cheerSize = new AtomicInteger();
      active = new AtomicBoolean(false);
      currentUser = emptyString;

      this.ircService = ircService;
      mentionPattern = Pattern.compile("\\b(" + AppSettings.getInstance(this.ircService).getUserName().toLowerCase() + ")\\b");
      currentUser = AppSettings.getInstance(this.ircService).getUserName().toLowerCase();

      notificationManager = (NotificationManager)ircService.getSystemService(Context.NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         String id = "ChatNotification";
         CharSequence name = "ChatNotification";
         int importance = 3;
         NotificationChannel channel = new NotificationChannel(id, name, importance);
         notificationManager.createNotificationChannel(channel);
      }

   }

   public void updateEmoteSizes() {
      emoteHeight.set((int)(DisplayUtils.toPixels(this.ircService, AppSettings.getInstance(this.ircService).getEmoteSize()) * 1.6));
      cheerSize.set(DisplayUtils.toPixels(this.ircService, AppSettings.getInstance(this.ircService).getFontSize()) * 2);
   }

   public final void connect() {
      if (active.get() || ircService == null || !NetworkUtils.isNetworkAvailable(ircService)) {
         if (ircService != null) {
            AppExecutors.mainThread().execute(new Runnable() {
               @Override
               public void run() {
                  lib.ui.toast.MessageToast.show(ChatService.this.ircService, ChatService.this.ircService.getResources().getString(R.string.no_data), 0, 3);
               }
            });
         }

      } else {
         try {
            chatThread = new IrcConnectionThread();
            chatThread.init(this, ChatService.this.ircService);
            if (chatThread.getState() != Thread.State.NEW) {
               return;
            }

            try {
               chatThread.start();
            } catch (IllegalThreadStateException e) {
            }

         } catch (Exception e) {
         }
      }
   }

   public void appendDisconnectNotices() {
      active.set(false);
      AppExecutors.mainThread().execute(new Runnable() {
         @Override
         public void run() {
            Iterator iterator = ChatService.this.ircService.getAllChannels().iterator();

            while(true) {
               while(iterator.hasNext()) {
                  ChatBuffer buffer = (ChatBuffer)iterator.next();
                  if (buffer != null && buffer.lastMessage != null) {
                     buffer.trimming = false;
                     if (!buffer.lastMessage.toString().contains(ChatService.this.disconnectMessage.toString()) && !buffer.lastMessage.toString().contains("Welcome")) {
                        String timestamp = ChatService.this.formatTimestamp(System.currentTimeMillis()) + " ";
                        CharSequence[] sequence = new CharSequence[]{timestamp, ChatService.this.disconnectMessage};
                        CharSequence finalText = TextUtils.concat(sequence);
                        SpannableString output = new SpannableString(finalText);
                        buffer.addMessage(output);
                        if (buffer.listener != null) {
                           buffer.listener.appendMessage(buffer.getChannel(), null);
                        }
                     }
                  }
               }

               return;
            }
         }
      });
   }

   public void handleReconnect() {
      active.set(false);
      if (!NetworkUtils.isNetworkAvailable(this.ircService)) {
         AppExecutors.mainThread().execute(new Runnable() {
            @Override
            public void run() {
               if (ChatService.this.ircService.getAllChannels() != null && ChatService.this.ircService.getAllChannels().size() > 0) {
                  Iterator iterator = ChatService.this.ircService.getAllChannels().iterator();

                  while(true) {
                     while(iterator.hasNext()) {
                        ChatBuffer buffer = (ChatBuffer)iterator.next();
                        if (buffer != null && buffer.lastMessage != null) {
                           buffer.trimming = false;
                           if (!buffer.lastMessage.toString().contains(ChatService.this.disconnectMessage.toString()) && !buffer.lastMessage.toString().contains("Welcome")) {
                              String timestamp = ChatService.this.formatTimestamp(System.currentTimeMillis()) + " ";
                              CharSequence[] finalOutput = new CharSequence[]{timestamp, ChatService.this.disconnectMessage};
                              CharSequence finalText = TextUtils.concat(finalOutput);
                              SpannableString output = new SpannableString(finalText);
                              buffer.addMessage(output);
                              if (buffer.listener != null) {
                                 buffer.listener.appendMessage(buffer.getChannel(), null);
                              }
                           }
                        }
                     }

                     return;
                  }
               }
            }
         });
      } else {
         AppExecutors.mainThread().execute(new Runnable() {
            @Override
            public void run() {
               if (ChatService.this.ircService.getAllChannels() != null && ChatService.this.ircService.getAllChannels().size() > 0) {
                  Iterator iterator = ChatService.this.ircService.getAllChannels().iterator();

                  while(true) {
                     while(iterator.hasNext()) {
                        ChatBuffer buffer = (ChatBuffer)iterator.next();
                        if (buffer != null && buffer.lastMessage != null) {
                           buffer.trimming = false;
                           if (!buffer.lastMessage.toString().contains(ChatService.this.disconnectMessage.toString()) && !buffer.lastMessage.toString().contains("Welcome")) {
                              String timestamp = ChatService.this.formatTimestamp(System.currentTimeMillis()) + " ";
                              CharSequence[] finalOutput = new CharSequence[]{timestamp, ChatService.this.disconnectMessage};
                              CharSequence finalText = TextUtils.concat(finalOutput);
                              SpannableString output = new SpannableString(finalText);
                              buffer.addMessage(output);
                              if (buffer.listener != null) {
                                 buffer.listener.appendMessage(buffer.getChannel(), null);
                              }
                           }
                        }
                     }

                     return;
                  }
               }
            }
         });
         this.reconnect();
      }
   }

   public void reconnect() {
      active.set(false);
      stopChatThread();
      ircService.setupNewIRCConnection();
   }

   public void stopChatThread() {
      IrcConnectionThread thread = chatThread;
      if (thread != null) {
         thread.disconnect();
         chatThread.stopReading();
      }
   }

   public void loadMessages() {
      if (this.connectedMessage == null || this.disconnectMessage == null || this.timeoutMessage == null) {
         this.disconnectMessage = new SpannableString(this.ircService.getResources().getString(R.string.disconnect_from_chat));
         this.timeoutMessage = new SpannableString(this.ircService.getResources().getString(R.string.timeout_from_chat));
         this.connectedMessage = new SpannableString(this.ircService.getResources().getString(R.string.connected_to_chat));
      }

      if ((double)this.emoteHeight.get() < 1.6D) {
         this.emoteHeight.set((int)(DisplayUtils.toPixels(this.ircService, AppSettings.getInstance(this.ircService).getEmoteSize()) * 1.6));
         this.cheerSize.set(DisplayUtils.toPixels(this.ircService, AppSettings.getInstance(this.ircService).getFontSize()) * 2);
      }

   }

   public final void partChannel(@Nullable String text) {
      IrcConnectionThread thread = this.chatThread;
      if (thread != null && text != null) {
         thread.sendMessage(text, null, false, true, false);
      }

   }

   private void updateChannelState(final String channel, final String channelStateNotice) {
      AppExecutors.mainThread().execute(new Runnable() {
         @Override
         public void run() {
            String encodedChannel = channel.replace(" ", "");
            ChatBuffer buffer = ChatService.this.ircService.getChannel(encodedChannel);
            if (channelStateNotice != null && buffer != null) {
               buffer.statusText = channelStateNotice;
               if (channelStateNotice.contains("moderator/1") || channelStateNotice.contains("user-type=mod") || channelStateNotice.contains("broadcaster/1")) {
                  buffer.moderator = true;
               }

               if (channelStateNotice.contains("emote-sets=")) {
                  buffer.emoteSets = channelStateNotice.substring(channelStateNotice.indexOf("emote-sets=") + 11, channelStateNotice.indexOf(';', channelStateNotice.indexOf("emote-sets=")));
               }

               ChatService.this.loadUserEmotes(buffer);
            }

         }
      });
   }

   public void handleIrcLine(@NonNull String rawLine) {
      // Split off the IRCv3 tags, then parse sender, command and channel
      String tags = null;

      if (rawLine.startsWith(atSign)) {
         int tagsEnd = rawLine.indexOf(space);
         if (tagsEnd == -1) {
            return;
         }
         tags = rawLine.substring(1, tagsEnd);
         rawLine = rawLine.substring(tagsEnd + 1);
      }

      if (rawLine.startsWith(pingPrefix)) {
         IrcConnectionThread thread = chatThread;
         if (thread != null) {
            thread.sendMessage(rawLine.substring(5), pongPrefix, false, false, true);
            return;
         }
      }

      String sender = StringUtils.substring(rawLine, rawLine.indexOf(colon) + 1, rawLine.indexOf(bang));
      String command = StringUtils.substring(rawLine, rawLine.indexOf(space) + 1);
      command = StringUtils.substring(command, 0, command.indexOf(space));
      String channel;
      if (!command.equals(whisperTag)) {
         channel = StringUtils.substring(rawLine, rawLine.indexOf(hashSign));
      } else {
         channel = StringUtils.substring(rawLine, rawLine.indexOf(space));
      }

      switch(command) {
         case "PRIVMSG":
            String channelName = StringUtils.substring(channel, 0, channel.indexOf(space));
            if (rawLine.contains(actionTag)) {
               this.handleChatMessage(channelName, sender, StringUtils.substring(rawLine, rawLine.indexOf(actionTag) + 9, rawLine.length() - 1), tags, false, true, null);
            } else {
               this.handleChatMessage(channelName, sender, StringUtils.substring(rawLine, rawLine.indexOf(spaceColon) + 2), tags, false, false, null);
            }
            break;
         case "WHISPER":
            this.handleChatMessage(channel, sender, StringUtils.substring(rawLine, rawLine.indexOf(spaceColon) + 2), tags, true, false, null);
            break;
         case "CLEARCHAT":
            if (tags == null) {
               return;
            }

            if (tags.indexOf(targetUserIdTag) != -1) {
               this.handleModerationEvent(StringUtils.substring(channel, 0, channel.indexOf(space)), rawLine, tags, true);
            } else {
               this.handleModerationEvent(StringUtils.substring(channel, 0, channel.length()), rawLine, tags, false);
            }
            break;
         case "NOTICE":
            this.appendNotice(StringUtils.substring(channel, 0, channel.indexOf(space)), StringUtils.substring(rawLine, rawLine.indexOf(spaceColon) + 2));
            break;
         case "USERNOTICE":
            if (channel.indexOf(space) != -1) {
               channel = StringUtils.substring(channel, 0, channel.indexOf(space));
            }

            if (tags == null) {
               return;
            }

            this.appendUserNotice(channel, StringUtils.substring(rawLine, rawLine.indexOf(spaceColon) + 2), tags, false);
            break;
         case "USERSTATE":
            this.updateChannelState(StringUtils.substring(channel, 0, channel.length()), tags);
            break;
         default:
            break;
      }

   }

   public void loadUserEmotes(@Nullable final ChatBuffer buffer) {
      if (buffer == null) {
         return;
      }

      if (!buffer.logging && !AppSettings.getInstance(this.ircService).getUserName().contains("justinfan") && buffer.emoteSets != null) {
         HttpRequests.sendFormattedL(AppSettings.getInstance(this.ircService).getUserName(), new HttpRequests.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
            }

            @Override
            public void onResponse(Response response) {
               try {
                  InputStream responseStream = response.body().byteStream();
                  InputStreamReader in = new InputStreamReader(responseStream, "UTF-8");
                  UserID data = (UserID)ChatService.this.gson.fromJson(in, UserID.class);
                  String id = data.users.get(0).id;
                  responseStream.close();
                  if (id != null) {
                     HttpRequests.sendTaggedAlt(id, AppSettings.getInstance(ChatService.this.ircService).getToken(), new HttpRequests.ResponseCallback() {
                        @Override
                        public void onFailure(IOException e) {
                        }

                        @Override
                        public void onResponse(Response response) {
                           try {
                              final List<AuthData> users = new ArrayList<>();
                              final Map<String, String> emoteMap = new ConcurrentHashMap<>();
                              final List<AuthData> pendingUsers = new ArrayList<>();
                              final Map<String, String> userColors = new ConcurrentHashMap<>();
                              InputStream inputStream = response.body().byteStream();
                              JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
                              reader.setLenient(true);
                              reader.beginObject();
                              reader.nextName();
                              reader.beginObject();

                              while(reader.hasNext()) {
                                 String name = reader.nextName();
                                 reader.beginArray();

                                 while(reader.hasNext()) {
                                    reader.beginObject();
                                    reader.nextName();
                                    String id = reader.nextString();
                                    reader.nextName();
                                    String code = String.valueOf(reader.nextString());
                                    if (ChatService.this.specialCharRegex.matcher(code).find()) {
                                       if (code.contains("\\&lt\\;")) {
                                          code = code.replace("\\&lt\\;", "\\<");
                                       }

                                       if (code.contains("\\&gt\\;")) {
                                          code = code.replace("\\&gt\\;", "\\>");
                                       }

                                       pendingUsers.add(new AuthData(id, code, "0"));
                                       userColors.put(code, id);
                                    } else {
                                       users.add(new AuthData(id, code, name));
                                       emoteMap.put(code, id);
                                    }

                                    reader.endObject();
                                 }

                                 reader.endArray();
                              }

                              reader.endObject();
                              reader.endObject();
                              reader.close();
                              inputStream.close();
                              if (pendingUsers.size() > 14) {
                                 Iterator<AuthData> pendingIterator = pendingUsers.iterator();

                                 while(pendingIterator.hasNext()) {
                                    AuthData emote = pendingIterator.next();
                                    if (StringUtils.equalsAny(emote.userId, ChatService.this.reservedIds)) {
                                       pendingIterator.remove();

                                       for (Map.Entry<String, String> entry : userColors.entrySet()) {
                                          if (entry.getKey().equalsIgnoreCase(emote.userId)) {
                                             userColors.remove(entry.getKey());
                                          }
                                       }
                                    }
                                 }
                              }

                              Collections.reverse(users);
                              users.addAll(pendingUsers);
                              AppExecutors.mainThread().execute(new Runnable() {
                                 @Override
                                 public void run() {
                                    buffer.userColors = userColors;
                                    buffer.emoteMap = emoteMap;
                                    buffer.users = users;
                                    buffer.pendingUsers = pendingUsers;
                                    buffer.logging = true;
                                    buffer.sortUsers();
                                 }
                              });
                              response.close();
                           } catch (Exception ex) {
                           }

                        }
                     }, ChatService.this.ircService);
                  }
               } catch (Exception ex) {
               }

               response.close();
            }
         }, this.ircService);
      }
   }

   private void handleModerationEvent(String channelName, String eventMessage, String tags, boolean isBan) {
      ChatBuffer buffer = this.ircService.getChannel(channelName);
      if (buffer != null) {
         if (isBan) {
            String targetUsername = StringUtils.substring(eventMessage, StringUtils.indexOf(eventMessage, spaceColon) + 2);
            String timeoutText = StringUtils.substringBetween(tags, banDurationTag, ";");
            SpannableStringBuilder systemMessage;
            if (timeoutText != null && !timeoutText.isEmpty()) {
               systemMessage = new SpannableStringBuilder(targetUsername + timedOutFor + timeoutText + secondsSuffix);
            } else {
               systemMessage = new SpannableStringBuilder(targetUsername + bannedSuffix);
            }

            if (systemMessage.length() > 0) {
               systemMessage.setSpan(buffer.listener.getBoldStyle(), 0, systemMessage.length(), 33);
            }

            if (!buffer.lastMessage.toString().contains(timedOutPhrase)) {
               buffer.addMessage(SpannableString.valueOf(systemMessage));
               if (MainActivity.clearTimedOutMessages) {
                  buffer.listener.appendMessage(channelName, targetUsername);
               }
               buffer.listener.appendMessage(channelName, null);
            }
         } else {
            SpannableStringBuilder systemMessage = new SpannableStringBuilder(clearedMessage);
            if (systemMessage.length() > 0) {
               systemMessage.setSpan(buffer.listener.getBoldStyle(), 0, systemMessage.length(), 33);
            }

            buffer.addMessage(SpannableString.valueOf(systemMessage));
            buffer.listener.appendMessage(channelName, null);
         }
      }

   }

   private void addCustomEmotes(@NonNull String wordPattern, @NonNull String message, @NonNull ChatBuffer buffer, @NonNull StringBuilder builder, int startPosition, ArrayList<ValueWithPosition> list) {
      try {
         Pattern pattern = Pattern.compile(wordPattern);
         Matcher matcher = pattern.matcher(message);

         while(matcher.find()) {
            Bitmap bitmap;
            if (buffer.userColors != null) {
               Iterator iterator = buffer.userColors.entrySet().iterator();

               while(iterator.hasNext()) {
                  Map.Entry pair = (Map.Entry)iterator.next();
                  if (!Pattern.compile((String)pair.getKey()).matcher(matcher.group(1)).find()) {
                     continue;
                  }

                  switch(AppSettings.getInstance(this.ircService).getEmoteQuality()) {
                  case "1x":
                     bitmap = Glide.with(this.ircService).asBitmap().load("http://static-cdn.jtvnw.net/emoticons/v1/" + (String)pair.getValue() + "/1.0").apply(new RequestOptions().format(DecodeFormat.PREFER_RGB_565).timeout(500).fitCenter()).submit(this.emoteHeight.get(), this.emoteHeight.get()).get();
                     break;
                  case "2x":
                     bitmap = Glide.with(this.ircService).asBitmap().load("http://static-cdn.jtvnw.net/emoticons/v1/" + (String)pair.getValue() + "/2.0").apply(new RequestOptions().format(DecodeFormat.PREFER_RGB_565).timeout(500).fitCenter()).submit(this.emoteHeight.get(), this.emoteHeight.get()).get();
                     break;
                  case "3x":
                     bitmap = Glide.with(this.ircService).asBitmap().load("http://static-cdn.jtvnw.net/emoticons/v1/" + (String)pair.getValue() + "/3.0").apply(new RequestOptions().format(DecodeFormat.PREFER_RGB_565).timeout(500).fitCenter()).submit(this.emoteHeight.get(), this.emoteHeight.get()).get();
                     break;
                  default:
                     bitmap = Glide.with(this.ircService).asBitmap().load("http://static-cdn.jtvnw.net/emoticons/v1/" + (String)pair.getValue() + "/2.0").apply(new RequestOptions().format(DecodeFormat.PREFER_RGB_565).timeout(500).fitCenter()).submit(this.emoteHeight.get(), this.emoteHeight.get()).get();
                  }

                  if (bitmap != null) {
                     bitmap.prepareToDraw();
                     ImageSpan imageSpan = new ImageSpan(this.ircService, bitmap, 1);

                     try {
                        ValueWithPosition emote = new ValueWithPosition(imageSpan, matcher.start() + startPosition, matcher.end() + startPosition);
                        list.add(emote);
                     } catch (IndexOutOfBoundsException e) {
                     }
                  }
               }
            }

            if (buffer.emoteMap == null || !buffer.emoteMap.containsKey(matcher.group(1))) {
               continue;
            }

            switch(AppSettings.getInstance(this.ircService).getEmoteQuality()) {
            case "1x":
               bitmap = Glide.with(this.ircService).asBitmap().load("http://static-cdn.jtvnw.net/emoticons/v1/" + buffer.emoteMap.get(matcher.group(1)) + "/1.0").apply(new RequestOptions().format(DecodeFormat.PREFER_RGB_565).timeout(500).fitCenter()).submit(this.emoteHeight.get(), this.emoteHeight.get()).get();
               break;
            case "2x":
               bitmap = Glide.with(this.ircService).asBitmap().load("http://static-cdn.jtvnw.net/emoticons/v1/" + buffer.emoteMap.get(matcher.group(1)) + "/2.0").apply(new RequestOptions().format(DecodeFormat.PREFER_RGB_565).timeout(500).fitCenter()).submit(this.emoteHeight.get(), this.emoteHeight.get()).get();
               break;
            case "3x":
               bitmap = Glide.with(this.ircService).asBitmap().load("http://static-cdn.jtvnw.net/emoticons/v1/" + buffer.emoteMap.get(matcher.group(1)) + "/3.0").apply(new RequestOptions().format(DecodeFormat.PREFER_RGB_565).timeout(500).fitCenter()).submit(this.emoteHeight.get(), this.emoteHeight.get()).get();
               break;
            default:
               bitmap = Glide.with(this.ircService).asBitmap().load("http://static-cdn.jtvnw.net/emoticons/v1/" + buffer.emoteMap.get(matcher.group(1)) + "/2.0").apply(new RequestOptions().format(DecodeFormat.PREFER_RGB_565).timeout(500).fitCenter()).submit(this.emoteHeight.get(), this.emoteHeight.get()).get();
            }

            if (bitmap == null) {
               continue;
            }

            bitmap.prepareToDraw();
            ImageSpan imageSpan = new ImageSpan(this.ircService, bitmap, 1);

            try {
               ValueWithPosition emote = new ValueWithPosition(imageSpan, matcher.start() + startPosition, matcher.end() + startPosition);
               list.add(emote);
            } catch (IndexOutOfBoundsException e) {
            }
         }
      } catch (Exception ex) {
      }
   }

   public void sendRawCommand(String channel, String message, boolean join, boolean part, boolean pong) {
      IrcConnectionThread thread = chatThread;
      if (thread != null) {
         thread.sendMessage(channel, message, join, part, pong);
      }
   }

   public void loadAllEmotes(@Nullable final ChatBuffer buffer) {
      if (buffer == null || !buffer.paused) {
         if (buffer != null) {
            AppExecutors.background().execute(new Runnable() {
               @Override
               public void run() {
                  String channelName = buffer.getChannel();
                  if (buffer.mutedWords.size() == 0) {
                     List<AuthData> mutedWords = new ArrayList<>();
                     Map<String, String> mutedWordMap = new ConcurrentHashMap<>();
                     Map<String, String> nicknameMap = new ConcurrentHashMap<>();
                     List<AuthData> highlightWords = new ArrayList<>();
                     Map<String, String> highlightMap = new ConcurrentHashMap<>();
                     Response response = null;

                     try {
                        Request request = new Request.Builder().url("https://api.betterttv.net/2/channels/" + channelName.replace("#", "")).build();
                        response = HttpRequests.httpClient.newCall(request).execute();
                        InputStream inputStream = response.body().byteStream();
                        BTTVChannel channel = (BTTVChannel)ChatService.this.gson.fromJson(new InputStreamReader(inputStream, "UTF-8"), BTTVChannel.class);

                        for(int x = 0; x < channel.emotes.size(); ++x) {
                           Emote emote = (Emote)channel.emotes.get(x);
                           if (emote.imageType != null && emote.imageType.equalsIgnoreCase("png")) {
                              if (!emote.code.equalsIgnoreCase("PedoBear") && !emote.code.equalsIgnoreCase("FapFapFap")) {
                                 mutedWords.add(0, new AuthData(emote.id, emote.code, ""));
                                 mutedWordMap.put(emote.code, emote.id);
                              }
                           } else if (!emote.code.equalsIgnoreCase("PedoBear") && !emote.code.equalsIgnoreCase("FapFapFap")) {
                              mutedWords.add(0, new AuthData(emote.id, emote.code, ""));
                              mutedWordMap.put(emote.code, emote.id);
                              nicknameMap.put(emote.code, emote.id);
                           }
                        }

                        response.close();
                     } catch (Exception ex) {
                        if (ex instanceof SocketTimeoutException) {
                           HttpRequests.httpClient.connectionPool().evictAll();
                        }
                     }

                     try {
                        Request request = new Request.Builder().url("https://api.betterttv.net/2/emotes").build();
                        response = HttpRequests.httpClient.newCall(request).execute();
                        InputStream inputStream = response.body().byteStream();
                        BTTV object = (BTTV)ChatService.this.gson.fromJson(new InputStreamReader(inputStream, "UTF-8"), BTTV.class);

                        for(int x = 0; x < object.emotes.size(); ++x) {
                           Emote emote = (Emote)object.emotes.get(x);
                           if (emote.imageType != null && emote.imageType.equalsIgnoreCase("png")) {
                              if (!emote.code.equalsIgnoreCase("PedoBear") && !emote.code.equalsIgnoreCase("FapFapFap")) {
                                 mutedWords.add(new AuthData(emote.id, emote.code, ""));
                                 mutedWordMap.put(emote.code, emote.id);
                              }
                           } else if (!emote.code.equalsIgnoreCase("PedoBear") && !emote.code.equalsIgnoreCase("FapFapFap")) {
                              mutedWords.add(new AuthData(emote.id, emote.code, ""));
                              mutedWordMap.put(emote.code, emote.id);
                              nicknameMap.put(emote.code, emote.id);
                           }
                        }

                        response.close();
                     } catch (Exception ex) {
                        if (ex instanceof SocketTimeoutException) {
                           HttpRequests.httpClient.connectionPool().evictAll();
                        }
                     }

                     try {
                        Request request = new Request.Builder().url("https://api.frankerfacez.com/v1/set/global").build();
                        response = HttpRequests.httpClient.newCall(request).execute();
                        InputStream inputStream = response.body().byteStream();
                        FFZ object = (FFZ)ChatService.this.gson.fromJson(new InputStreamReader(inputStream, "UTF-8"), FFZ.class);
                        response.close();
                        Iterator setIds = object.defaultSets.iterator();

                        while(setIds.hasNext()) {
                           Long setId = (Long)setIds.next();
                           request = new Request.Builder().url("https://api.frankerfacez.com/v1/set/" + setId).build();
                           response = HttpRequests.httpClient.newCall(request).execute();
                           inputStream = response.body().byteStream();
                           FFZSet set = (FFZSet)ChatService.this.gson.fromJson(new InputStreamReader(inputStream, "UTF-8"), FFZSet.class);

                           for(int x = 0; x < set.set.emoticons.size(); ++x) {
                              Emoticon emo = (Emoticon)set.set.emoticons.get(x);
                              if (!emo.name.equalsIgnoreCase("PedoBear") && !emo.name.equalsIgnoreCase("FapFapFap")) {
                                 AuthData emote = new AuthData(String.valueOf(emo.id), emo.name, "");
                                 if (emo.urls._2 != null) {
                                    emote.enabled = true;
                                    ChatService.this.wideEmotes.put(String.valueOf(emo.id), true);
                                 }

                                 if (emo.urls._4 != null) {
                                    emote.active = true;
                                 }

                                 highlightWords.add(emote);
                                 highlightMap.put(emo.name, String.valueOf(emo.id));
                              }
                           }

                           response.close();
                        }
                     } catch (Exception ex) {
                        if (ex instanceof SocketTimeoutException) {
                           HttpRequests.httpClient.connectionPool().evictAll();
                        }
                     }

                     try {
                        Request request = new Request.Builder().url("https://api.frankerfacez.com/v1/_room/" + channelName.replace("#", "").toLowerCase()).build();
                        response = HttpRequests.httpClient.newCall(request).execute();
                        InputStream inputStream = response.body().byteStream();
                        FFZRoom room = (FFZRoom)ChatService.this.gson.fromJson(new InputStreamReader(inputStream, "UTF-8"), FFZRoom.class);
                        response.close();
                        request = new Request.Builder().url("https://api.frankerfacez.com/v1/set/" + room.room.set).build();
                        response = HttpRequests.httpClient.newCall(request).execute();
                        InputStream inputStream2 = response.body().byteStream();
                        FFZSet sets = (FFZSet)ChatService.this.gson.fromJson(new InputStreamReader(inputStream2, "UTF-8"), FFZSet.class);

                        for(int y = 0; y < sets.set.emoticons.size(); ++y) {
                           Emoticon emote = (Emoticon)sets.set.emoticons.get(y);
                           if (!emote.name.equalsIgnoreCase("PedoBear") && !emote.name.equalsIgnoreCase("FapFapFap")) {
                              AuthData emo = new AuthData(String.valueOf(emote.id), emote.name, "");
                              if (emote.urls._2 != null) {
                                 emo.enabled = true;
                                 ChatService.this.wideEmotes.put(String.valueOf(emote.id), true);
                              }

                              if (emote.urls._4 != null) {
                                 emo.active = true;
                              }

                              highlightWords.add(0, emo);
                              highlightMap.put(emote.name, String.valueOf(emote.id));
                              if (emote.urls._2 != null) {
                                 ChatService.this.wideEmotes.put(String.valueOf(emote.id), true);
                              }
                           }
                        }

                        response.close();
                     } catch (Exception ex) {
                        if (ex instanceof SocketTimeoutException) {
                           HttpRequests.httpClient.connectionPool().evictAll();
                        }
                     }

                     try {
                        String url = String.format("http://tmi.twitch.tv/group/user/%s/chatters", buffer.getEncodedChannel().toLowerCase());
                        Request request = new Request.Builder().url(url).build();
                        response = HttpRequests.httpClient.newCall(request).execute();
                        InputStream inputStream = response.body().byteStream();
                        Chatters container = (Chatters)ChatService.this.gson.fromJson(new InputStreamReader(inputStream, "UTF-8"), Chatters.class);
                        if (container != null) {
                           buffer.chatters = container;
                        }

                        response.close();
                     } catch (Exception ex) {
                        if (ex instanceof SocketTimeoutException) {
                           HttpRequests.httpClient.connectionPool().evictAll();
                        }
                     }

                     buffer.setMutedWords(mutedWords, mutedWordMap);
                     buffer.setNicknames(nicknameMap);
                     buffer.setHighlightWords(highlightWords, highlightMap);
                     if (mutedWordMap.size() > 0 && mutedWords.size() > 0 && highlightMap.size() > 0 && highlightWords.size() > 0 && nicknameMap.size() > 0) {
                        buffer.paused = true;
                     }
                  }

               }
            });
         }
      }
   }

   private void appendNotice(String channel, @Nullable String notice) {
      ChatBuffer buffer = ircService.getChannel(channel);

      // Replacing blocked words here
      if (StringUtils.contains(notice, blockedWordA)) notice = notice.replace(blockedWordA, censorMask);
      if (StringUtils.contains(notice, blockedWordB)) notice = notice.replace(blockedWordB, censorMask);

      if (buffer != null && notice != null) {
         SpannableStringBuilder notice2 = new SpannableStringBuilder(notice);
         if (notice2.length() > 0) {
            notice2.setSpan(buffer.listener.getBoldStyle(), 0, notice2.length(), 33);
         }

         buffer.addMessage(SpannableString.valueOf(notice2));
         buffer.listener.appendMessage(channel, null);
      }

   }

   public void appendUserNotice(String channel, @NonNull String message, String tags, boolean privateNotice) {
      ChatBuffer buffer = this.ircService.getChannel(channel);

      // Replacing blocked words here
      if (StringUtils.contains(message, blockedWordA)) message = message.replace(blockedWordA, censorMask);
      if (StringUtils.contains(message, blockedWordB)) message = message.replace(blockedWordB, censorMask);

      if (privateNotice) {
         try {
            SpannableStringBuilder notice2 = new SpannableStringBuilder(message);
            notice2.setSpan(buffer.listener.getBoldStyle(), 0, notice2.length(), 33);
            notice2.setSpan(new RelativeSizeSpan(1.3F), 0, notice2.length(), 33);
            buffer.addMessage(SpannableString.valueOf(notice2));
            buffer.listener.appendMessage(channel, null);
         } catch (Exception e) {
         }
      } else if (buffer != null) {
         String sysMessage = null;
         if (tags.indexOf(systemMsgTag) != -1) {
            try {
               int messageStartIndex = StringUtils.indexOf(tags, systemMsgTag);
               sysMessage = StringUtils.substring(tags, messageStartIndex + 11, StringUtils.indexOf(tags, ";", StringUtils.indexOf(tags, systemMsgTag)));
            } catch (IndexOutOfBoundsException e) {
               sysMessage = null;
            }
         }

         SpannableStringBuilder notice2 = null;
         if (sysMessage != null) {
            notice2 = new SpannableStringBuilder(sysMessage.replace(whitespaceEscape, space));
         }

         if (notice2 != null) {
            try {
               notice2.setSpan(buffer.listener.getBoldStyle(), 0, notice2.length(), 33);
               notice2.setSpan(new RelativeSizeSpan(1.3F), 0, notice2.length(), 33);
               buffer.addMessage(SpannableString.valueOf(notice2));
               buffer.listener.appendMessage(channel, null);
               if (message.length() > 2 && message.indexOf(userNoticeCommand) == -1 && tags.contains(loginTag)) {
                  int loginStartIndex = StringUtils.indexOf(tags, loginTag);
                  String sender = StringUtils.substring(tags, loginStartIndex + 6, StringUtils.indexOf(tags, ";", StringUtils.indexOf(tags, loginTag)));
                  this.handleChatMessage(channel, sender, message, tags, false, true, null);
               }
            } catch (IndexOutOfBoundsException e) {
            }
         }
      }

   }

   public void joinChannel(@Nullable final String channel) {
      if (channel != null) {
         if (active.get()) {
            IrcConnectionThread thread = chatThread;
            if (thread != null) {
               thread.sendMessage(channel.toLowerCase(), null, true, false, false);
            }

            final ChatBuffer buffer = this.ircService.getChannel(channel.toLowerCase());
            this.loadAllEmotes(buffer);
            if (buffer != null) {
               try {
                  if (!buffer.lastMessage.toString().contains("connected to") && !buffer.trimming) {
                     String welcome = this.ircService.getResources().getString(R.string.connected_to_chat_with_name, buffer.getEncodedChannel().substring(0, 1).toUpperCase() + buffer.getEncodedChannel().substring(1, buffer.getEncodedChannel().length()));
                     String timestamp = this.formatTimestamp(System.currentTimeMillis()) + " ";
                     CharSequence[] sequence = new CharSequence[]{timestamp, welcome};
                     CharSequence finalText = TextUtils.concat(sequence);
                     this.connectedMessage = new SpannableString(finalText);
                     buffer.addMessage(this.connectedMessage);
                     if (buffer.listener != null) {
                        buffer.listener.appendMessage(buffer.getChannel(), null);
                     }

                     buffer.trimming = true;
                  }
               } catch (Exception e) {
               }
            }
         } else {
            this.handleReconnect();
         }
      } else {
         Iterator iterator = AppSettings.getInstance(this.ircService).getOpenedChannels().iterator();

         while(iterator.hasNext()) {
            String name = (String)iterator.next();
            if (name == null) {
               return;
            }

            if (active.get()) {
               IrcConnectionThread thread = chatThread;
               if (thread != null) {
                  thread.sendMessage(name.toLowerCase(), null, true, false, false);
               }

               final ChatBuffer buffer = this.ircService.getChannel(name.toLowerCase());
               this.loadAllEmotes(buffer);
               if (buffer != null) {
                  try {
                     if (!buffer.lastMessage.toString().contains("connected to") && !buffer.trimming) {
                        String welcome = this.ircService.getResources().getString(R.string.connected_to_chat_with_name, buffer.getEncodedChannel().substring(0, 1).toUpperCase() + buffer.getEncodedChannel().substring(1, buffer.getEncodedChannel().length()));
                        String timestamp = this.formatTimestamp(System.currentTimeMillis()) + " ";
                        CharSequence[] sequence = new CharSequence[]{timestamp, welcome};
                        CharSequence finalText = TextUtils.concat(sequence);
                        this.connectedMessage = new SpannableString(finalText);
                        buffer.addMessage(this.connectedMessage);
                        if (buffer.listener != null) {
                           buffer.listener.appendMessage(buffer.getChannel(), null);
                        }

                        buffer.trimming = true;
                     }
                  } catch (Exception e) {
                  }
               }
            } else {
               this.handleReconnect();
            }
         }
      }

   }

   private int addBadges(@NonNull StringBuilder builder, int messageLength, String tags, @NonNull ChatBuffer buffer, @NonNull String sender, ArrayList<ValueWithPosition> list) {
      if (StringUtils.indexOf(tags, badgesTag) == -1) {
         if (StringUtils.indexOf(tags, moderatorBadgeTag) != -1) {
            ++messageLength;
            builder.append(badgeSpacer);
            if (buffer.listener.getModBadge() != null && builder.length() > 0) {
               list.add(new ValueWithPosition(buffer.listener.getModBadge(), builder.length() - 1, builder.length()));
            }
         } else if (StringUtils.indexOf(tags, globalModBadgeTag) != -1) {
            ++messageLength;
            builder.append(badgeSpacer);
            if (buffer.listener.getGlobalModSpan() != null && builder.length() > 0) {
               list.add(new ValueWithPosition(buffer.listener.getGlobalModSpan(), builder.length() - 1, builder.length()));
            }
         } else if (StringUtils.indexOf(tags, adminBadgeTag) != -1) {
            ++messageLength;
            builder.append(badgeSpacer);
            if (buffer.listener.getPauseIcon() != null && builder.length() > 0) {
               list.add(new ValueWithPosition(buffer.listener.getPauseIcon(), builder.length() - 1, builder.length()));
            }
         } else if (StringUtils.indexOf(tags, staffBadgeTag) != -1) {
            ++messageLength;
            builder.append(badgeSpacer);
            if (buffer.listener.getStaffBadge() != null && builder.length() > 0) {
               list.add(new ValueWithPosition(buffer.listener.getStaffBadge(), builder.length() - 1, builder.length()));
            }
         }

         if (sender.equalsIgnoreCase(buffer.getEncodedChannel())) {
            ++messageLength;
            builder.append(badgeSpacer);
            if (buffer.listener.getBroadcasterBadge() != null && builder.length() > 0) {
               list.add(new ValueWithPosition(buffer.listener.getBroadcasterBadge(), builder.length() - 1, builder.length()));
            }
         }

         if (StringUtils.indexOf(tags, founderBadgeTag) != -1) {
            ++messageLength;
            builder.append(badgeSpacer);
            if (buffer.listener.getFounderBadge() != null && builder.length() > 0) {
               list.add(new ValueWithPosition(buffer.listener.getFounderBadge(), builder.length() - 1, builder.length()));
            }
         }

         int tagLength = StringUtils.indexOf(tags, subscriberBadgeTag);
         int months;
         if (tagLength != -1) {
            months = Integer.parseInt(StringUtils.substring(tags, tagLength + 11, tagLength + 13).replace(semicolon, emptyString).replace(comma, emptyString));
            builder.append(badgeSpacer);
            ++messageLength;
            if (months >= 0 && months < 1) {
               if (buffer.iconU != null && builder.length() > 0) {
                  list.add(new ValueWithPosition(buffer.iconU, builder.length() - 1, builder.length()));
               } else if (buffer.smileyF != null && builder.length() > 0) {
                  list.add(new ValueWithPosition(buffer.smileyF, builder.length() - 1, builder.length()));
               } else {
                  list.add(new ValueWithPosition(buffer.listener.getOfflineIcon(), builder.length() - 1, builder.length()));
               }
            } else if (months >= 1 && months < 3) {
               if (buffer.iconU != null && builder.length() > 0) {
                  list.add(new ValueWithPosition(buffer.iconU, builder.length() - 1, builder.length()));
               } else if (buffer.smileyF != null && builder.length() > 0) {
                  list.add(new ValueWithPosition(buffer.smileyF, builder.length() - 1, builder.length()));
               } else {
                  list.add(new ValueWithPosition(buffer.listener.getOfflineIcon(), builder.length() - 1, builder.length()));
               }
            } else if (months >= 3 && months < 6) {
               if (buffer.iconV != null && builder.length() > 0) {
                  list.add(new ValueWithPosition(buffer.iconV, builder.length() - 1, builder.length()));
               } else if (buffer.smileyF != null && builder.length() > 0) {
                  list.add(new ValueWithPosition(buffer.smileyF, builder.length() - 1, builder.length()));
               } else {
                  list.add(new ValueWithPosition(buffer.listener.getOfflineIcon(), builder.length() - 1, builder.length()));
               }
            } else if (months >= 6 && months < 12) {
               if (buffer.iconW != null && builder.length() > 0) {
                  list.add(new ValueWithPosition(buffer.iconW, builder.length() - 1, builder.length()));
               } else if (buffer.smileyF != null && builder.length() > 0) {
                  list.add(new ValueWithPosition(buffer.smileyF, builder.length() - 1, builder.length()));
               } else {
                  list.add(new ValueWithPosition(buffer.listener.getOfflineIcon(), builder.length() - 1, builder.length()));
               }
            } else if (months >= 12 && months < 24) {
               if (buffer.iconX != null && builder.length() > 0) {
                  list.add(new ValueWithPosition(buffer.iconX, builder.length() - 1, builder.length()));
               } else if (buffer.smileyF != null && builder.length() > 0) {
                  list.add(new ValueWithPosition(buffer.smileyF, builder.length() - 1, builder.length()));
               } else {
                  list.add(new ValueWithPosition(buffer.listener.getOfflineIcon(), builder.length() - 1, builder.length()));
               }
            } else if (months >= 24 && months < 36) {
               if (buffer.iconY != null && builder.length() > 0) {
                  list.add(new ValueWithPosition(buffer.iconY, builder.length() - 1, builder.length()));
               } else if (buffer.smileyF != null && builder.length() > 0) {
                  list.add(new ValueWithPosition(buffer.smileyF, builder.length() - 1, builder.length()));
               } else {
                  list.add(new ValueWithPosition(buffer.listener.getOfflineIcon(), builder.length() - 1, builder.length()));
               }
            } else if (months >= 36 && months < 48) {
               if (buffer.iconZ != null && builder.length() > 0) {
                  list.add(new ValueWithPosition(buffer.iconZ, builder.length() - 1, builder.length()));
               } else if (buffer.smileyF != null && builder.length() > 0) {
                  list.add(new ValueWithPosition(buffer.smileyF, builder.length() - 1, builder.length()));
               } else {
                  list.add(new ValueWithPosition(buffer.listener.getOfflineIcon(), builder.length() - 1, builder.length()));
               }
            } else if (months >= 48 && months < 60) {
               if (buffer.smileyA != null && builder.length() > 0) {
                  list.add(new ValueWithPosition(buffer.smileyA, builder.length() - 1, builder.length()));
               } else if (buffer.smileyF != null && builder.length() > 0) {
                  list.add(new ValueWithPosition(buffer.smileyF, builder.length() - 1, builder.length()));
               } else {
                  list.add(new ValueWithPosition(buffer.listener.getOfflineIcon(), builder.length() - 1, builder.length()));
               }
            } else if (months >= 60 && months < 72) {
               if (buffer.smileyB != null && builder.length() > 0) {
                  list.add(new ValueWithPosition(buffer.smileyB, builder.length() - 1, builder.length()));
               } else if (buffer.smileyF != null && builder.length() > 0) {
                  list.add(new ValueWithPosition(buffer.smileyF, builder.length() - 1, builder.length()));
               } else {
                  list.add(new ValueWithPosition(buffer.listener.getOfflineIcon(), builder.length() - 1, builder.length()));
               }
            } else if (months >= 72 && months < 84) {
               if (buffer.smileyC != null && builder.length() > 0) {
                  list.add(new ValueWithPosition(buffer.smileyC, builder.length() - 1, builder.length()));
               } else if (buffer.smileyF != null && builder.length() > 0) {
                  list.add(new ValueWithPosition(buffer.smileyF, builder.length() - 1, builder.length()));
               } else {
                  list.add(new ValueWithPosition(buffer.listener.getOfflineIcon(), builder.length() - 1, builder.length()));
               }
            } else if (months >= 84 && months < 96) {
               if (buffer.smileyD != null && builder.length() > 0) {
                  list.add(new ValueWithPosition(buffer.smileyD, builder.length() - 1, builder.length()));
               } else if (buffer.smileyF != null && builder.length() > 0) {
                  list.add(new ValueWithPosition(buffer.smileyF, builder.length() - 1, builder.length()));
               } else {
                  list.add(new ValueWithPosition(buffer.listener.getOfflineIcon(), builder.length() - 1, builder.length()));
               }
            } else if (buffer.smileyE != null && builder.length() > 0) {
               list.add(new ValueWithPosition(buffer.smileyE, builder.length() - 1, builder.length()));
            } else if (buffer.smileyF != null && builder.length() > 0) {
               list.add(new ValueWithPosition(buffer.smileyF, builder.length() - 1, builder.length()));
            } else {
               list.add(new ValueWithPosition(buffer.listener.getOfflineIcon(), builder.length() - 1, builder.length()));
            }
         }

         if (StringUtils.indexOf(tags, subGifterBadgeTag) != -1) {
            ++messageLength;
            builder.append(badgeSpacer);
            if (buffer.listener.getBufferingIcon() != null && builder.length() > 0) {
               list.add(new ValueWithPosition(buffer.listener.getBufferingIcon(), builder.length() - 1, builder.length()));
            }
         } else if (StringUtils.indexOf(tags, bitsLeader1Tag) != -1) {
            ++messageLength;
            builder.append(badgeSpacer);
            if (buffer.listener.getMutedIcon() != null && builder.length() > 0) {
               list.add(new ValueWithPosition(buffer.listener.getMutedIcon(), builder.length() - 1, builder.length()));
            }
         } else if (StringUtils.indexOf(tags, bitsLeader2Tag) != -1) {
            ++messageLength;
            builder.append(badgeSpacer);
            if (buffer.listener.getIconSpan() != null && builder.length() > 0) {
               list.add(new ValueWithPosition(buffer.listener.getIconSpan(), builder.length() - 1, builder.length()));
            }
         } else if (StringUtils.indexOf(tags, bitsLeader3Tag) != -1) {
            ++messageLength;
            builder.append(badgeSpacer);
            if (buffer.listener.getErrorIcon() != null && builder.length() > 0) {
               list.add(new ValueWithPosition(buffer.listener.getErrorIcon(), builder.length() - 1, builder.length()));
            }
         } else if (StringUtils.indexOf(tags, premiumBadgeTag) != -1) {
            ++messageLength;
            builder.append(badgeSpacer);
            if (buffer.listener.getPrimeBadge() != null && builder.length() > 0) {
               list.add(new ValueWithPosition(buffer.listener.getPrimeBadge(), builder.length() - 1, builder.length()));
            }
         } else if (StringUtils.indexOf(tags, partnerBadgeTag) != -1) {
            ++messageLength;
            builder.append(badgeSpacer);
            if (buffer.listener.getPartnerBadge() != null && builder.length() > 0) {
               list.add(new ValueWithPosition(buffer.listener.getPartnerBadge(), builder.length() - 1, builder.length()));
            }
         } else if (StringUtils.indexOf(tags, turboBadgeTag) != -1) {
            ++messageLength;
            builder.append(badgeSpacer);
            if (buffer.listener.getTurboBadge() != null && builder.length() > 0) {
               list.add(new ValueWithPosition(buffer.listener.getTurboBadge(), builder.length() - 1, builder.length()));
            }
         }

         if (MainActivity.showBits) {
            int bitsIndex = StringUtils.indexOf(tags, bitsPathTag);
            if (bitsIndex != -1) {
               bitsIndex += 5;
               String version = StringUtils.substring(tags, bitsIndex, StringUtils.indexOf(tags, ";", bitsIndex));
               int x = -1;
               if (version != null) {
                  ++messageLength;
                  builder.append(badgeSpacer);
                  switch(version) {
                  case "1":
                     x = 0;
                     break;
                  case "10000":
                     x = 4;
                     break;
                  case "100":
                     x = 1;
                     break;
                  case "1000":
                     x = 2;
                     break;
                  case "100000":
                     x = 8;
                     break;
                  case "1000000":
                     x = 17;
                     break;
                  case "200000":
                     x = 9;
                     break;
                  case "25000":
                     x = 5;
                     break;
                  case "300000":
                     x = 10;
                     break;
                  case "400000":
                     x = 11;
                     break;
                  case "5000":
                     x = 3;
                     break;
                  case "500000":
                     x = 12;
                     break;
                  case "50000":
                     x = 6;
                     break;
                  case "600000":
                     x = 13;
                     break;
                  case "700000":
                     x = 14;
                     break;
                  case "75000":
                     x = 7;
                     break;
                  case "800000":
                     x = 15;
                     break;
                  case "900000":
                     x = 16;
                  }

                  switch(x) {
                  case 0:
                     if (buffer.smileyG != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.smileyG, builder.length() - 1, builder.length()));
                     } else if (buffer.listener.getCheer1Span() != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.listener.getCheer1Span(), builder.length() - 1, builder.length()));
                     }
                     break;
                  case 1:
                     if (buffer.smileyG != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.smileyG, builder.length() - 1, builder.length()));
                     } else if (buffer.listener.getCheer100Span() != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.listener.getCheer100Span(), builder.length() - 1, builder.length()));
                     }
                     break;
                  case 2:
                     if (buffer.smileyG != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.smileyG, builder.length() - 1, builder.length()));
                     } else if (buffer.listener.getCheer1000Span() != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.listener.getCheer1000Span(), builder.length() - 1, builder.length()));
                     }
                     break;
                  case 3:
                     if (buffer.smileyH != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.smileyH, builder.length() - 1, builder.length()));
                     } else if (buffer.listener.getCheer5000Span() != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.listener.getCheer5000Span(), builder.length() - 1, builder.length()));
                     }
                     break;
                  case 4:
                     if (buffer.smileyI != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.smileyI, builder.length() - 1, builder.length()));
                     } else if (buffer.listener.getCheer10000Span() != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.listener.getCheer10000Span(), builder.length() - 1, builder.length()));
                     }
                     break;
                  case 5:
                     if (buffer.smileyJ != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.smileyJ, builder.length() - 1, builder.length()));
                     } else if (buffer.listener.getCheer25000Span() != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.listener.getCheer25000Span(), builder.length() - 1, builder.length()));
                     }
                     break;
                  case 6:
                     if (buffer.smileyK != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.smileyK, builder.length() - 1, builder.length()));
                     } else if (buffer.listener.getCheer50000Span() != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.listener.getCheer50000Span(), builder.length() - 1, builder.length()));
                     }
                     break;
                  case 7:
                     if (buffer.smileyL != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.smileyL, builder.length() - 1, builder.length()));
                     } else if (buffer.listener.getCheer75000Span() != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.listener.getCheer75000Span(), builder.length() - 1, builder.length()));
                     }
                     break;
                  case 8:
                     if (buffer.smileyM != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.smileyM, builder.length() - 1, builder.length()));
                     } else if (buffer.listener.getCheer100000Span() != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.listener.getCheer100000Span(), builder.length() - 1, builder.length()));
                     }
                     break;
                  case 9:
                     if (buffer.smileyN != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.smileyN, builder.length() - 1, builder.length()));
                     } else if (buffer.listener.getCheer200000Span() != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.listener.getCheer200000Span(), builder.length() - 1, builder.length()));
                     }
                     break;
                  case 10:
                     if (buffer.smileyO != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.smileyO, builder.length() - 1, builder.length()));
                     } else if (buffer.listener.getCheer300000Span() != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.listener.getCheer300000Span(), builder.length() - 1, builder.length()));
                     }
                     break;
                  case 11:
                     if (buffer.smileyP != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.smileyP, builder.length() - 1, builder.length()));
                     } else if (buffer.listener.getCheer400000Span() != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.listener.getCheer400000Span(), builder.length() - 1, builder.length()));
                     }
                     break;
                  case 12:
                     if (buffer.smileyQ != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.smileyQ, builder.length() - 1, builder.length()));
                     } else if (buffer.listener.getCheer500000Span() != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.listener.getCheer500000Span(), builder.length() - 1, builder.length()));
                     }
                     break;
                  case 13:
                     if (buffer.smileyR != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.smileyR, builder.length() - 1, builder.length()));
                     } else if (buffer.listener.getCheer600000Span() != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.listener.getCheer600000Span(), builder.length() - 1, builder.length()));
                     }
                     break;
                  case 14:
                     if (buffer.smileyS != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.smileyS, builder.length() - 1, builder.length()));
                     } else if (buffer.listener.getCheer700000Span() != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.listener.getCheer700000Span(), builder.length() - 1, builder.length()));
                     }
                     break;
                  case 15:
                     if (buffer.smileyT != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.smileyT, builder.length() - 1, builder.length()));
                     } else if (buffer.listener.getCheer800000Span() != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.listener.getCheer800000Span(), builder.length() - 1, builder.length()));
                     }
                     break;
                  case 16:
                     if (buffer.smileyU != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.smileyU, builder.length() - 1, builder.length()));
                     } else if (buffer.listener.getCheer900000Span() != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.listener.getCheer900000Span(), builder.length() - 1, builder.length()));
                     }
                     break;
                  case 17:
                     if (buffer.smileyV != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.smileyV, builder.length() - 1, builder.length()));
                     } else if (buffer.listener.getCheer1000000Span() != null && builder.length() > 0) {
                        list.add(new ValueWithPosition(buffer.listener.getCheer1000000Span(), builder.length() - 1, builder.length()));
                     }
                  }
               }
            }
         }
      }

      return messageLength;
   }

   @Nullable
   private String appendDisplayName(String tags, String sender, @NonNull StringBuilder builder) {
      String displayName = null;
      String firstCharPattern;
      int displayNameStartIndex = StringUtils.indexOf(tags, "display-name=");
      if (displayNameStartIndex != -1) {
         displayNameStartIndex += 13;
         displayName = StringUtils.substring(tags, displayNameStartIndex, StringUtils.indexOf(tags, ";", displayNameStartIndex));
      }

      if (displayName != null && !displayName.isEmpty()) {
         boolean nonAscii = false;

         for(int pos = 0; pos < displayName.length(); ++pos) {
            if (displayName.charAt(pos) > 127) {
               nonAscii = true;
               break;
            }
         }

         // Non-ASCII display names are only shown when display names are preferred
         if (!nonAscii || MainActivity.useDisplayNames) {
            firstCharPattern = " " + displayName + colonSpace;
         } else {
            firstCharPattern = " " + sender + colonSpace;
         }
      } else {
         firstCharPattern = " " + sender + colonSpace;
      }

      builder.append(firstCharPattern);
      return displayName;
   }

   private void addThirdPartyEmotes(@NonNull ChatBuffer buffer, @NonNull String message, @NonNull StringBuilder builder, int startPosition, ArrayList<ValueWithPosition> list) {
      if (MainActivity.showThirdPartyEmotes) {
         Pattern mutedWordPattern = buffer.mutedWordPattern;
         if (mutedWordPattern != null) {
            try {
               Matcher mutedMatcher = mutedWordPattern.matcher(message);

               while(mutedMatcher.find()) {
                  // Animated BetterTTV emotes
                  if (MainActivity.animateEmotes && buffer.nicknames != null && buffer.nicknames.containsKey(mutedMatcher.group(1))) {
                     Drawable drawable = Glide.with(this.ircService).asGif().apply(new RequestOptions().timeout(500)).load("http://cdn.betterttv.net/emote/" + buffer.nicknames.get(mutedMatcher.group(1)) + "/1x").submit(this.emoteHeight.get(), this.emoteHeight.get()).get();
                     if (drawable != null) {
                        drawable.setBounds(0, 0, this.emoteHeight.get(), this.emoteHeight.get());

                        try {
                           ImageSpan emote = new ImageSpan(drawable);
                           list.add(new ValueWithPosition(emote, mutedMatcher.start() + startPosition, mutedMatcher.end() + startPosition));
                        } catch (IndexOutOfBoundsException e) {
                        }
                     }
                     continue;
                  }

                  if (buffer.mutedMap != null && buffer.mutedMap.containsKey(mutedMatcher.group(1))) {
                     String emoteId = (String)buffer.mutedMap.get(mutedMatcher.group(1));
                     String url;
                     switch(AppSettings.getInstance(this.ircService).getEmoteQuality()) {
                     case "1x":
                        url = "http://cdn.betterttv.net/emote/" + emoteId + "/1x";
                        break;
                     case "2x":
                        url = "http://cdn.betterttv.net/emote/" + emoteId + "/2x";
                        break;
                     case "3x":
                        url = "http://cdn.betterttv.net/emote/" + emoteId + "/3x";
                        break;
                     default:
                        url = "http://cdn.betterttv.net/emote/" + emoteId + "/2x";
                     }

                     Bitmap bitmap = Glide.with(this.ircService).asBitmap().load(url).apply(new RequestOptions().timeout(500).fitCenter()).submit(this.emoteHeight.get(), this.emoteHeight.get()).get();
                     if (bitmap != null) {
                        bitmap.prepareToDraw();
                        ImageSpan imageSpan = new ImageSpan(this.ircService, bitmap, 1);

                        try {
                           list.add(new ValueWithPosition(imageSpan, mutedMatcher.start() + startPosition, mutedMatcher.end() + startPosition));
                        } catch (IndexOutOfBoundsException e) {
                        }
                     }
                  }
               }
            } catch (Exception e) {
            }
         }

         Pattern highlightWordPattern = buffer.highlightWordPattern;
         if (highlightWordPattern != null) {
            Matcher highlightMatcher = highlightWordPattern.matcher(message);

            while(highlightMatcher.find()) {
               try {
                  if (buffer.highlightMap == null || !buffer.highlightMap.containsKey(highlightMatcher.group(1))) {
                     continue;
                  }

                  String emoteId = (String)buffer.highlightMap.get(highlightMatcher.group(1));
                  // Larger FrankerFaceZ images exist only for some emotes
                  String size;
                  switch(AppSettings.getInstance(this.ircService).getEmoteQuality()) {
                  case "1x":
                     size = "1";
                     break;
                  default:
                     size = this.wideEmotes.containsKey(emoteId) ? "2" : "1";
                  }

                  Bitmap bitmap = Glide.with(this.ircService).asBitmap().load("https://cdn.frankerfacez.com/emoticon/" + emoteId + "/" + size).apply(new RequestOptions().format(DecodeFormat.PREFER_RGB_565).timeout(500).fitCenter()).submit(this.emoteHeight.get(), this.emoteHeight.get()).get();
                  if (bitmap != null) {
                     bitmap.prepareToDraw();
                     ImageSpan imageSpan = new ImageSpan(this.ircService, bitmap, 1);

                     try {
                        list.add(new ValueWithPosition(imageSpan, highlightMatcher.start() + startPosition, highlightMatcher.end() + startPosition));
                     } catch (IndexOutOfBoundsException e) {
                     }
                  }
               } catch (Exception e) {
               }
            }
         }
      }

   }

   private void addTwitchEmotes(String tags, @NonNull String message, @NonNull StringBuilder builder, int startPosition, ArrayList<ValueWithPosition> list) {
      int emoteStartIndex = StringUtils.indexOf(tags, "emotes=");
      if (emoteStartIndex != -1) {
         String emotes = null;
         emoteStartIndex += 7;

         try {
            emotes = StringUtils.substring(tags, emoteStartIndex, StringUtils.indexOf(tags, ";", emoteStartIndex));
         } catch (IndexOutOfBoundsException e) {
         }

         if (emotes != null && emotes.length() > 2) {
            String[] allEmotes = StringUtils.split(emotes, "/");
            int position = 0;

            for(String emote : allEmotes) {
               int idEnd = StringUtils.indexOf(emote, ":");
               if (idEnd > 0) {
                  try {
                     StringUtils.split(emotes, "/");
                     int id = Integer.parseInt(StringUtils.substring(emote, 0, idEnd));
                     String[] ranges = StringUtils.split(StringUtils.substring(emote, idEnd + 1), ",");

                     for(String range : ranges) {
                        String[] rangePair = StringUtils.split(range, dash);
                        int start = Integer.parseInt(rangePair[0]);
                        int end = Integer.parseInt(rangePair[1]);
                        if (end > start && start >= 0) {
                           // Twitch counts code points, the message is indexed in UTF-16 chars
                           int offset = 0;

                           while(position < message.length()) {
                              if (start == position - offset) {
                                 int emoteEnd = end + offset + 1;
                                 String size;
                                 switch(AppSettings.getInstance(this.ircService).getEmoteQuality()) {
                                 case "1x":
                                    size = "1.0";
                                    break;
                                 case "2x":
                                    size = "2.0";
                                    break;
                                 case "3x":
                                    size = "3.0";
                                    break;
                                 default:
                                    size = "2.0";
                                 }

                                 Bitmap bitmap = Glide.with(this.ircService).asBitmap().load("http://static-cdn.jtvnw.net/emoticons/v1/" + id + "/" + size).apply(new RequestOptions().format(DecodeFormat.PREFER_RGB_565).timeout(500).fitCenter()).submit(this.emoteHeight.get(), this.emoteHeight.get()).get();
                                 if (bitmap != null) {
                                    bitmap.prepareToDraw();
                                    ImageSpan imageSpan = new ImageSpan(this.ircService, bitmap, 1);

                                    try {
                                       list.add(new ValueWithPosition(imageSpan, position + startPosition, emoteEnd + startPosition));
                                    } catch (IndexOutOfBoundsException e) {
                                    }
                                 }
                              }

                              offset += Character.charCount(message.codePointAt(position)) - 1;
                              position += Character.charCount(message.codePointAt(position));
                           }
                        }

                        position = 0;
                     }
                  } catch (Exception e) {
                  }
               }

               position = 0;
            }
         }
      }
   }

   private void addBitsCheer(String tags, @NonNull String message, @NonNull ChatBuffer buffer, @NonNull StringBuilder builder, int startPosition, ArrayList<ValueWithPosition> list) {
      if (MainActivity.showBits) {
         int cheerStartIndex = StringUtils.indexOf(tags, bitsTag);
         if (cheerStartIndex != -1) {
            try {
               cheerStartIndex += 5;
               int cheerEndIndex = StringUtils.indexOf(tags, ";", cheerStartIndex);
               String bits = StringUtils.substring(tags, cheerStartIndex, cheerEndIndex);
               int buildAmount = Integer.parseInt(bits);
               if (buildAmount > 0) {
                  int theme = !AppSettings.getInstance(this.ircService).isUseDarkTheme() && !MainActivity.amoledTheme ? 1 : 2;
                  if (buffer.cheerPattern != null) {
                     Matcher bitMatcher = buffer.cheerPattern.matcher(message);
                     int currentAmount = 0;

                     while(bitMatcher.find()) {
                        if (currentAmount < buildAmount) {
                           int matchedAmount = Integer.parseInt(bitMatcher.group(3));
                           int amount;
                           if (matchedAmount < 100) {
                              amount = 1;
                           } else if (matchedAmount < 1000) {
                              amount = 100;
                           } else if (matchedAmount < 5000) {
                              amount = 1000;
                           } else if (matchedAmount < 10000) {
                              amount = 5000;
                           } else {
                              amount = 10000;
                           }

                           String imageUrl = null;
                           if (buffer.cheerPattern != null) {
                              for(int x = 0; x < buffer.bitsActions.actions.size(); ++x) {
                                 Action action = (Action)buffer.bitsActions.actions.get(x);
                                 if (action.prefix.equalsIgnoreCase(bitMatcher.group(2))) {
                                    for(int iter = 0; iter < action.tiers.size(); ++iter) {
                                       Tier tier = (Tier)action.tiers.get(iter);
                                       if (tier.minBits == 1L && amount < 100) {
                                          imageUrl = theme == 1 ? tier.images.light.animated._2 : tier.images.dark.animated._2;
                                          break;
                                       }

                                       if (tier.minBits == 100L && amount < 1000) {
                                          imageUrl = theme == 1 ? tier.images.light.animated._2 : tier.images.dark.animated._2;
                                          break;
                                       }

                                       if (tier.minBits == 1000L && amount < 5000) {
                                          imageUrl = theme == 1 ? tier.images.light.animated._2 : tier.images.dark.animated._2;
                                          break;
                                       }

                                       if (tier.minBits == 5000L && amount < 10000) {
                                          imageUrl = theme == 1 ? tier.images.light.animated._2 : tier.images.dark.animated._2;
                                          break;
                                       }

                                       if (tier.minBits == 10000L && amount < 100000) {
                                          imageUrl = theme == 1 ? tier.images.light.animated._2 : tier.images.dark.animated._2;
                                          break;
                                       }
                                    }
                                 }
                              }
                           }

                           if (imageUrl != null) {
                              Drawable drawable = Glide.with(this.ircService).asGif().apply(new RequestOptions().format(DecodeFormat.PREFER_RGB_565).timeout(500)).load(imageUrl).submit(this.emoteHeight.get(), this.emoteHeight.get()).get();
                              if (drawable != null) {
                                 drawable.setBounds(0, 0, this.cheerSize.get(), this.cheerSize.get());

                                 try {
                                    ImageSpan emote = new ImageSpan(drawable);
                                    ValueWithPosition cheerInfo = new ValueWithPosition(emote, bitMatcher.start(2) + startPosition, bitMatcher.end(2) + startPosition);
                                    list.add(cheerInfo);
                                    ForegroundColorSpan cheerColor;
                                    if (amount >= 10000) {
                                       cheerColor = new ForegroundColorSpan(Color.parseColor("#f43021"));
                                       cheerInfo = new ValueWithPosition(cheerColor, bitMatcher.start(3) + startPosition, bitMatcher.end(3) + startPosition);
                                       list.add(cheerInfo);
                                    } else if (amount >= 5000) {
                                       cheerColor = new ForegroundColorSpan(Color.parseColor("#0099fe"));
                                       cheerInfo = new ValueWithPosition(cheerColor, bitMatcher.start(3) + startPosition, bitMatcher.end(3) + startPosition);
                                       list.add(cheerInfo);
                                    } else if (amount >= 1000) {
                                       cheerColor = new ForegroundColorSpan(Color.parseColor("#1db2a5"));
                                       cheerInfo = new ValueWithPosition(cheerColor, bitMatcher.start(3) + startPosition, bitMatcher.end(3) + startPosition);
                                       list.add(cheerInfo);
                                    } else if (amount >= 100) {
                                       cheerColor = new ForegroundColorSpan(Color.parseColor("#9c3ee8"));
                                       cheerInfo = new ValueWithPosition(cheerColor, bitMatcher.start(3) + startPosition, bitMatcher.end(3) + startPosition);
                                       list.add(cheerInfo);
                                    } else {
                                       cheerColor = new ForegroundColorSpan(Color.parseColor("#979797"));
                                       cheerInfo = new ValueWithPosition(cheerColor, bitMatcher.start(3) + startPosition, bitMatcher.end(3) + startPosition);
                                       list.add(cheerInfo);
                                    }

                                    StyleSpan boldStyle = new StyleSpan(1);
                                    cheerInfo = new ValueWithPosition(boldStyle, bitMatcher.start(3) + startPosition, bitMatcher.end(3) + startPosition);
                                    list.add(cheerInfo);
                                    currentAmount += Integer.parseInt(bitMatcher.group(3));
                                 } catch (IndexOutOfBoundsException e) {
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            } catch (Exception e) {
            }

         }
      }
   }

   public void handleChatMessage(String channel, @NonNull String sender, String message, @Nullable String tags, boolean whisper, boolean me, @Nullable String ownEmotePattern) {
      ChatBuffer buffer;
      if (StringUtils.contains(message, blockedWordA)) {
         message = message.replace(blockedWordA, censorMask);
      }

      if (StringUtils.contains(message, blockedWordB)) {
         message = message.replace(blockedWordB, censorMask);
      }

      String timestamp = emptyString;
      if (me) {
         message = StringUtils.replace(message, actionPrefix, emptyText);
      }

      if (whisper) {
         buffer = (ChatBuffer)this.ircService.getAllChannels().iterator().next();
      } else {
         buffer = this.ircService.getChannel(channel);
      }

      if (buffer != null) {
         // Blocked users are skipped unless the broadcaster of the own channel speaks as moderator
         if (StringUtils.indexOf(tags, moderatorBadgeTag) != -1 && sender.equalsIgnoreCase(buffer.getEncodedChannel()) && buffer.getEncodedChannel().equalsIgnoreCase(this.currentUser) || !this.ircService.getBlockedUsers().contains(sender)) {
            boolean phrasesSpoken = false;
            if (MainActivity.highlightMentions) {
               if (this.mentionPattern.matcher(message.toLowerCase()).find() || StringUtils.contains(message.toLowerCase(), atSign + this.currentUser)) {
                  phrasesSpoken = true;
               }

               if (MainActivity.hasCustomKeywords && AppSettings.getInstance(this.ircService).isUserMentioned(message, sender)) {
                  phrasesSpoken = true;
               }

               if (whisper || phrasesSpoken) {
                  String tempMessage;
                  if (!whisper) {
                     tempMessage = channel + colon + space + openParen + sender + colonSpace + message + closeParen;
                  } else {
                     tempMessage = whisperLabel + openParen + sender + colonSpace + message + closeParen;
                  }

                  SpannableString notification = new SpannableString(tempMessage);
                  MainActivity.mentions.add(0, notification);
                  if (MainActivity.mentions.size() > 50) {
                     MainActivity.mentions.remove(50);
                  }

                  if (MainActivity.inBackground) {
                     NotificationCompat.Builder mBuilder;
                     if (MainActivity.silentNotifications) {
                        mBuilder = (new NotificationCompat.Builder(this.ircService, "ChatNotification")).setOnlyAlertOnce(false).setAutoCancel(true).setSmallIcon(R.drawable.ic_mchat_noti_logo).setSound((Uri)null).setContentText(tempMessage);
                     } else {
                        mBuilder = (new NotificationCompat.Builder(this.ircService, "ChatNotification")).setOnlyAlertOnce(false).setAutoCancel(true).setSmallIcon(R.drawable.ic_mchat_noti_logo).setContentText(tempMessage);
                     }

                     Random rand = new Random();
                     int notificationId = rand.nextInt(100000);
                     this.notificationManager.notify(notificationId, mBuilder.build());
                  }
               }
            }

            if (tags == null || whisper || ownEmotePattern != null) {
               if (MainActivity.showTimestamps) {
                  timestamp = this.formatTimestamp(System.currentTimeMillis());
               }
            } else {
               String time = StringUtils.substring(tags, tags.indexOf(sentTimestampTag) + 12);
               long sentTime = 0L;
               if (!time.isEmpty()) {
                  sentTime = Long.parseLong(StringUtils.substring(time, 0, time.indexOf(";")));
               }

               if (sentTime > 1L) {
                  if (MainActivity.showTimestamps) {
                     timestamp = this.formatTimestamp(sentTime);
                  }
               } else if (MainActivity.showTimestamps) {
                  timestamp = this.formatTimestamp(System.currentTimeMillis());
               }
            }

            if (tags != null) {
               ArrayList<ValueWithPosition> list = new ArrayList<>();
               StringBuilder builder = new StringBuilder();
               if (timestamp != null) {
                  builder.append(timestamp);
               }

               int badgeCount = this.addBadges(builder, 0, tags, buffer, sender, list);
               String customDisplayName = this.appendDisplayName(tags, sender, builder);
               int msgStart = builder.length();
               builder.append(message);
               if (!MainActivity.inBackground) {
                  this.addThirdPartyEmotes(buffer, message, builder, msgStart, list);
                  if (ownEmotePattern != null) {
                     this.addCustomEmotes(ownEmotePattern, message, buffer, builder, msgStart, list);
                  } else {
                     this.addTwitchEmotes(tags, message, builder, msgStart, list);
                  }

                  this.addBitsCheer(tags, message, buffer, builder, msgStart, list);
               } else if (!MainActivity.skipEmotesInBackground) {
                  this.addThirdPartyEmotes(buffer, message, builder, msgStart, list);
                  if (ownEmotePattern != null) {
                     this.addCustomEmotes(ownEmotePattern, message, buffer, builder, msgStart, list);
                  } else {
                     this.addTwitchEmotes(tags, message, builder, msgStart, list);
                  }

                  this.addBitsCheer(tags, message, buffer, builder, msgStart, list);
               }

               if (message.length() > 0) {
                  // Range of the sender name, after the timestamp and the badges
                  int nameStart;
                  if (timestamp != null && timestamp.length() > 0) {
                     nameStart = timestamp.length() + 1;
                  } else {
                     nameStart = 1;
                  }

                  int nameEnd = (customDisplayName != null && MainActivity.useDisplayNames ? customDisplayName.length() : sender.length()) + nameStart;

                  for(int badge = 0; badge < badgeCount; ++badge) {
                     nameStart += 2;
                     nameEnd += 2;
                  }

                  int colorTagStartIndex = StringUtils.indexOf(tags, colorTag);
                  String color = null;
                  if (colorTagStartIndex != -1) {
                     colorTagStartIndex += 6;
                     int colorEndIndex = StringUtils.indexOf(tags, ";", colorTagStartIndex);
                     color = StringUtils.substring(tags, colorTagStartIndex, colorEndIndex);
                  }

                  try {
                     if (color != null && !color.isEmpty()) {
                        int systemColor = Color.parseColor(color);
                        if (AppSettings.getInstance(this.ircService).isUseDarkTheme() || MainActivity.amoledTheme) {
                           // Brighten colors that are too dark to read on a dark background
                           int[] t = new int[]{Color.red(systemColor), Color.green(systemColor), Color.blue(systemColor)};
                           if ((int)Math.sqrt(t[0] * t[0] * 0.241D + t[1] * t[1] * 0.691D + t[2] * t[2] * 0.068D) < 66) {
                              float[] hsv = new float[3];
                              Color.colorToHSV(systemColor, hsv);
                              float scale = 0.5F;
                              hsv[2] = 1.0F - (1.0F - hsv[2]) * scale;
                              systemColor = Color.HSVToColor(hsv);
                           }
                        }

                        ForegroundColorSpan colorSpan = new ForegroundColorSpan(systemColor);
                        if (me) {
                           list.add(new ValueWithPosition(colorSpan, 0, builder.length()));
                        } else {
                           list.add(new ValueWithPosition(colorSpan, nameStart, nameEnd));
                        }
                     }

                     list.add(new ValueWithPosition(buffer.listener.getBoldStyle(), nameStart, nameEnd));
                  } catch (Exception e) {
                     // unparsable color
                  }
               }

               if (me && builder.length() > 0) {
                  list.add(new ValueWithPosition(buffer.listener.getBoldStyle(), 0, builder.length()));
               }

               if (whisper) {
                  StringBuilder message3 = new StringBuilder(TextUtils.concat(whisperPrefix, builder));
                  for (ValueWithPosition span : list) {
                     span.start += whisperPrefix.length();
                     span.end += whisperPrefix.length();
                  }
                  if (message3.length() > 0) {
                     list.add(new ValueWithPosition(new RelativeSizeSpan(1.3F), 0, message3.length()));
                     list.add(new ValueWithPosition(buffer.listener.getBoldStyle(), 0, message3.length()));
                  }

                  SpannableString notification = new SpannableString(message3);
                  for (ValueWithPosition finalOutput : list) {
                     notification.setSpan(finalOutput.value, finalOutput.start, finalOutput.end, 33);
                  }

                  list.clear();
                  Iterator channels = this.ircService.getAllChannels().iterator();

                  while(channels.hasNext()) {
                     ChatBuffer buff = (ChatBuffer)channels.next();
                     buff.addMessage(notification);
                     buff.listener.appendMessage(buff.getChannel(), null);
                  }
               } else if (phrasesSpoken) {
                  if (builder.length() > 0) {
                     list.add(new ValueWithPosition(new RelativeSizeSpan(1.3F), 0, builder.length()));
                     list.add(new ValueWithPosition(buffer.listener.getBoldStyle(), 0, builder.length()));
                  }

                  SpannableString notification = new SpannableString(builder);
                  for (ValueWithPosition finalOutput : list) {
                     notification.setSpan(finalOutput.value, finalOutput.start, finalOutput.end, 33);
                  }

                  list.clear();
                  buffer.addMessage(notification);
                  buffer.listener.appendMessage(channel, null);
               } else {
                  SpannableString notification = new SpannableString(builder);
                  for (ValueWithPosition finalOutput : list) {
                     notification.setSpan(finalOutput.value, finalOutput.start, finalOutput.end, 33);
                  }

                  list.clear();
                  buffer.addMessage(notification);
                  buffer.listener.appendMessage(channel, null);
               }
            } else {
               buffer.addMessage(new SpannableString(TextUtils.concat(timestamp, space, message)));
               buffer.listener.appendMessage(channel, null);
            }

         }
      }
   }

   public void setActive(boolean active) {
      this.active.set(active);
   }

   @SuppressLint({"DefaultLocale", "SimpleDateFormat"})
   private String formatTimestamp(long timestamp) {
      return MainActivity.showDates ? this.dateTimeFormatter.print(timestamp) : this.timeFormatter.print(timestamp);
   }
}
