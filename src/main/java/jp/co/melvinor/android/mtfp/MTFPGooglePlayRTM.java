/*
 * Connects a native game to real-time multiplayer rooms from Google Play Games and reports room
 * changes back to native code as MTFPEvent objects through MTFPJNI.notifyEvent. Callers first run
 * createPlayersClient, which takes the multiplayer client from the sign-in object and fetches the
 * local player id, and then createRoom. The listeners built in the constructor route each room
 * callback to a handle method, which updates roomId, roomState, participants or startingMembers
 * and sends an event whose first integer is one of the EVENT codes. sendData and the message
 * listener carry game data in both directions as unreliable messages, and leaveRoom, CleanUp and
 * onStop end the room.
 */
package jp.co.melvinor.android.mtfp;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesCallbackStatusCodes;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.RealTimeMultiplayerClient;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.OnRealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateCallback;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateCallback;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

public class MTFPGooglePlayRTM  {

	private static final String TAG = "MTFPGooglePlayRTM";
	
	   /**
	    * Event codes travel as the first integer parameter of each MTFPEvent so the native side
	    * can tell the callbacks apart; EVENT_NONE (0) is also used as filler in the later code
	    * slots to mean "no error" or "nothing to report".
	    */
	   private final int EVENT_NONE = 0;
	   private final int EVENT_JOINED = 1;
	   private final int EVENT_CREATED = 2;
	   private final int EVENT_CONNECTED = 3;
	   private final int EVENT_CONNECTING = 4;
	   private final int EVENT_ROOM_READY = 5;
	   private final int EVENT_PLAYERS_READY = 6;
	   
	   private final int EVENT_MESSAGE = 10;
	   private final int EVENT_PEER_LEFT = 100;
	   private final int EVENT_PEER_DISCONNECTED = 101;
	   
	   /**
	    * roomState becomes STATE_ACTIVE when a room is created, is set to 2 when the room is fully
	    * connected, and returns to STATE_IDLE when the room is left; handleP2PDisconnected
	    * branches on it.
	    */
	   private final int STATE_IDLE = 0;
	   private final int STATE_ACTIVE = 1;
	   
	   private final int MODE_NONE = 0;
	   private final int MODE_AUTO = 1;
	   private final int MODE_MANUAL = 2;
	   
	   private boolean cleanedUp = false;    // Indicates whether CleanUp() has been called
	   private boolean roomConnected = false;      // Indicates whether the room is fully connected;
	   private int roomState = STATE_IDLE;
	   
	   // Participants of the current room
	   ArrayList<Participant> participants = null;
	   /**
	    * Snapshot of the other participants, taken when the room reaches the connected state;
	    * unlike participants, which every peer callback replaces, it is cleared only by
	    * createRoom, so the index-based getters stay stable for the whole match.
	    */
	   ArrayList<Participant> startingMembers = new ArrayList<Participant>();
	   
	   // Room.
	   Room room = null;
	   /**
	    * Non-null only from a successful onRoomCreated until a leave or a disconnect; leaveRoom
	    * and sendData use it as their "in a room" test.
	    */
	   String roomId = null;
	   /**
	    * myPlayerId is this device's participant id inside the room and myGamerId its display
	    * name, while currentPlayerId is the account-level player id from PlayersClient that is
	    * used to look the participant id up.
	    */
	   String myPlayerId = null;
	   String myGamerId = null;
	   String currentPlayerId = null;
	   
	    // Activity reference
	    private Activity activity = null;
	    private MTFPGoogleSignIn signIn = null;
	    private RealTimeMultiplayerClient realTimeClient = null;
	    PlayersClient playersClient = null;
	    private int playersState = 0;
	    private RoomUpdateCallback roomUpdateCallback;
	    OnRealTimeMessageReceivedListener messageListener;
	    private RoomConfig roomConfig;
	    private RoomStatusUpdateCallback roomStatusCallback;
	
	    static final int REQUEST_ROOM = 10002;
	    
	    /**
	     * Takes the sign-in object from the helper and builds the three listener objects once;
	     * every createRoom reuses them, and each callback only forwards to a handle method of this
	     * class.
	     */
	    public MTFPGooglePlayRTM( Activity a, GameHelper helper) {
	        Logger.debug(TAG, "[MTFPGooglePlayRTM]");
	        activity = a;
	        signIn = helper.getSignIn();
	        
	        roomUpdateCallback = new RoomUpdateCallback() {
	        	
				@Override
				public void onJoinedRoom(int status, Room room) {
					handleJoinedRoom(status, room);
				}

				@Override
				public void onLeftRoom(int status, @NonNull String roomId) {
					handleLeftRoom( status, roomId );
				}

				// This is called when the room is fully connected and ready for game play to begin.
				@Override
				public void onRoomConnected(int status, Room room) {
					handleRoomConnected( status, room );
					 
				}

				@Override
				public void onRoomCreated(int status, Room room) {
					handleRoomCreated( status, room );
				}
			};
	        
			messageListener = new OnRealTimeMessageReceivedListener() {
				
				// Incoming messages are forwarded to the native side.
				@Override
				public void onRealTimeMessageReceived(@NonNull RealTimeMessage message) {
					handleRealTimeMessage( message );
				}
			};
	        
			roomStatusCallback = new RoomStatusUpdateCallback() {
				
				@Override
				public void onConnectedToRoom(Room room) {
					handleConnectedToRoom( room );
				}
				
				@Override
				public void onDisconnectedFromRoom(Room room) {
					handleDisconnectedFromRoom( room );
				}

				@Override
				public void onP2PConnected(@NonNull String participantId) {
					handleP2PConnected( participantId );
				}

				@Override
				public void onP2PDisconnected(@NonNull String participantId) {
					handleP2PDisconnected( participantId );
				}

				@Override
				public void onPeerDeclined(Room room, @NonNull List<String> participantIds) {
					handlePeerDeclined( room, participantIds );
				}

				@Override
				public void onPeerInvitedToRoom(Room room, @NonNull List<String> participantIds) {
					handlePeerInvited( room, participantIds );
				}

				@Override
				public void onPeerJoined(Room room, @NonNull List<String> participantIds) {
					handlePeerJoined( room, participantIds );
				}

				@Override
				public void onPeerLeft(Room room, @NonNull List<String> participantIds) {
					handlePeerLeft( room, participantIds );
				}

				@Override
				public void onPeersConnected(Room room, @NonNull List<String> participantIds) {
					handlePeersConnected( room, participantIds );
				}

				@Override
				public void onPeersDisconnected(Room room, @NonNull List<String> participantIds) {
					handlePeersDisconnected( room, participantIds );
					
				}

				@Override
				public void onRoomAutoMatching(Room room) {
					handleRoomAutoMatching( room );
				}

				@Override
				public void onRoomConnecting(Room room) {
					handleRoomConnecting( room );
				}

				
				
			};
	        
	    }
	    
	    // MTFP JNI Wrapper functions
	    private void notifyState( int state ) {
	    	// Send Event to C Side back
			MTFPEvent event = new MTFPEvent( new String("MTFPGooglePlayRTM"), 1);
			
			// The second MTFPEvent constructor argument is the parameter count, which matches the
			// number of setParameter calls that fill slots from index 0 upward.
			event.setParameter(0, event.new IntParameter(state));
			
			MTFPJNI.notifyEvent( event );
	    }

	    private void notifyStateCode( int state, int code ) {
	    	// Send Event to C Side back
			MTFPEvent event = new MTFPEvent( new String("MTFPGooglePlayRTM"), 2);
			
			event.setParameter(0, event.new IntParameter(state));
			event.setParameter(1, event.new IntParameter(code));
			
			MTFPJNI.notifyEvent( event );
	    }

	    /**
	     * The three-integer form most handlers use: the event code, then two codes where 0 means
	     * success; for example, a failed create with status s sends (2, s, 0).
	     */
	    private void notifyStateCodes( int state, int code1, int code2 ) {
	    	// Send Event to C Side back
			MTFPEvent event = new MTFPEvent( new String("MTFPGooglePlayRTM"), 3);
			
			event.setParameter(0, event.new IntParameter(state));
			event.setParameter(1, event.new IntParameter(code1));
			event.setParameter(2, event.new IntParameter(code2));
			
			MTFPJNI.notifyEvent( event );
	    }
	    
	    private void handleJoinedRoom( int status, Room room ) {
	    	Logger.error(TAG, "onJoinedRoom() : " + status);
	    }
	    
	    private void handleLeftRoom( int status, String roomId ) {
	        Logger.debug(TAG, "onLeftRoom, code " + status);
	    	
	        // A failed leave is only logged; the state below is reset either way.
	        if ( status != GamesCallbackStatusCodes.OK ) {
	        	Logger.error(TAG, "*** Error: onLeftRoom, status " + status);
	        	handleStatusError(status);
	        }
	        
	        // After this reset leaveRoom and sendData treat the device as out of any room, and
	        // native code receives EVENT_CONNECTED with both codes 0.
	        roomState = STATE_IDLE;
	        roomConnected = false;
			this.roomId = null;
				
			notifyStateCodes(EVENT_CONNECTED, EVENT_NONE, EVENT_NONE );
	    }
	    
	    private void handleRealTimeMessage( RealTimeMessage message ) {
	        byte [] data = message.getMessageData();
	        String sender = message.getSenderParticipantId();
	        
	        // Only unreliable messages reach native code; reliable ones are dropped here, which
	        // still covers everything sendData sends.
	        if ( !message.isReliable() ) {
	        	notifyMessageReceived(sender, data);
	        }
	    }
	    
	    private void handleConnectedToRoom( Room room ) {
	        Logger.debug(TAG, "onConnectedToRoom()");
	    }
		
	    private void handlePeerDeclined( Room room, List<String> participantIds ) {
	        Logger.error(TAG, "onPeerDeclined()");
	    }
	    
	    /**
	     * Two parameters: the EVENT_PEER_DISCONNECTED code and the participant id as a string.
	     */
	    private void notifyPeerDisconnected( String participantId ) {
	    	// Send Event to C Side back
			MTFPEvent event = new MTFPEvent( new String("MTFPGooglePlayRTM"), 2);
			
			event.setParameter(0, event.new IntParameter(EVENT_PEER_DISCONNECTED) );
			event.setParameter(1, event.new StringParameter(participantId));
			
			MTFPJNI.notifyEvent( event );
	    }
	    
	    /**
	     * Three parameters: EVENT_MESSAGE, the sender's participant id and the raw payload bytes,
	     * passed as received.
	     */
	    private void notifyMessageReceived( String sender, byte [] data ) {
	    	// Send Event to C Side back
			MTFPEvent event = new MTFPEvent( new String("MTFPGooglePlayRTM"), 3);
			
			event.setParameter(0, event.new IntParameter(EVENT_MESSAGE) );
			event.setParameter(1, event.new StringParameter(sender));
			event.setParameter(2, event.new BytesParameter(data));
			
			MTFPJNI.notifyEvent( event );
	    }
	    
	    private void handleStatusError( int errorCode ) {
	    }

	    private void sendStateCodes( int state, int code1, int code2 ) {
	    	// Send Event to C Side back
			MTFPEvent event = new MTFPEvent( new String("MTFPGooglePlayRTM"), 3);
			
			event.setParameter(0, event.new IntParameter(state));
			event.setParameter(1, event.new IntParameter(code1));
			event.setParameter(2, event.new IntParameter(code2));
			
			MTFPJNI.notifyEvent( event );
	    }
	    
	    private void handleRoomConnected( int status, Room room ) {
	        Logger.debug(TAG, "onRoomConnected()");
	        // A failure puts the status in the first code slot so native code can tell it from
	        // success, which sends 0 there.
	        if ( status != GamesCallbackStatusCodes.OK ) {
	            Logger.error(TAG, "*** Error: onRoomConnected, status " + status);
	            handleStatusError(status);
	            // Notify error not connected
	            notifyStateCodes(EVENT_ROOM_READY, status, EVENT_NONE );
	        } else {
	            // Initial configuration
	        	this.room = room;
	            // Record the starting members
	        	setStartingMemberList( room );
	        	
	        	// Notify we are ready
	        	updateParticipants(room);
	        	
	        	// roomState 2 matches neither STATE_IDLE nor STATE_ACTIVE, so from here on
	        	// handleP2PDisconnected reports single-peer disconnects rather than a room
	        	// failure.
	        	roomConnected = true;
	        	roomState = 2; // room fully connected
	        	
	        	notifyStateCodes(EVENT_ROOM_READY, EVENT_NONE, EVENT_NONE );
	        }
	    }
	    
	    private void handleDisconnectedFromRoom( Room room ) {
	        Logger.debug(TAG, "onDisconnectedFromRoom()");
	        
	        // With roomId cleared, later leaveRoom calls return 0 without asking the client to
	        // leave, and sendData stops sending.
	        this.roomId = null;
	    }
	    
	    private void handlePeerInvited( Room room, List<String> participantIds ) {
	        Logger.error(TAG, "onPeerInvitedToRoom()");
	    }
	    
	    /**
	     * Two parameters: EVENT_PEER_LEFT and the participant id; used both for peers that left
	     * and for peers that disconnected.
	     */
	    private void notifyPeerLeft( String participantId ) {
	    	// Send Event to C Side back
			MTFPEvent event = new MTFPEvent( new String("MTFPGooglePlayRTM"), 2);
			
			event.setParameter(0, event.new IntParameter(EVENT_PEER_LEFT) );
			event.setParameter(1, event.new StringParameter(participantId));
			
			MTFPJNI.notifyEvent( event );
	    }
	    
	    private void handleRoomCreated( int statusCode, Room room ) {
	        // On failure it returns before roomState or roomId change, so leaveRoom stays a no-op
	        // for this attempt.
	        if (statusCode != GamesCallbackStatusCodes.OK) {
	            Logger.error(TAG, "*** Error: onRoomCreated - statusCode: " + statusCode);
	            handleStatusError(statusCode);
	            notifyStateCodes(EVENT_CREATED, statusCode, EVENT_NONE );
	            return;
	        }
	        

	        Logger.debug(TAG, "*** Success:  onRoomCreated - statusCode: " + statusCode + ")" );
	        roomState = STATE_ACTIVE;
	        
	        // Maps the PlayersClient player id to this room's participant id, so
	        // createPlayersClient must have delivered currentPlayerId first; the loop then copies
	        // the matching participant's display name, and if none matches, myGamerId keeps its
	        // previous value.
	        myPlayerId = room.getParticipantId(currentPlayerId);
	        for( Participant p : room.getParticipants() ) {
	        	if ( p.getParticipantId().equals( myPlayerId ) ) {
	        		myGamerId = p.getDisplayName();
	        	}
	        }
	        
	        // Setting roomId here enables leaveRoom and sendData before the room is fully
	        // connected; sendData still needs a participant list from a later callback.
	        this.roomId = room.getRoomId();
	        
	        
	        Logger.debug(TAG, "Room ID: "+this.roomId );
	        Logger.debug(TAG, "My Player ID: "+myPlayerId );
	        Logger.debug(TAG, "My Gamer ID: "+myGamerId );
	        
	        // Room has been created, notify back
	        notifyStateCodes(EVENT_CREATED, EVENT_NONE, EVENT_NONE );

	    }
	    
	    private void handleRoomAutoMatching( Room room ) {
	        Logger.debug(TAG, "onRoomAutoMatching(" + room +")");
	    	// Refreshes the participant list during matching so sendData has one before the room
	    	// is fully connected.
	    	updateParticipants(room);
	    	
	    }
	    
	    private void handlePeerJoined( Room room, List<String> participantIds ) {
	        Logger.debug(TAG, "onPeerJoined()");
	        updateParticipants(room);

	        // Display Participant Status
	        ArrayList<Participant> slist = room.getParticipants();
	        
	        // Only logs each other participant's status; nothing is sent to native code.
	        for ( Participant p : slist ) {
	        	String playerId = p.getParticipantId();
	        	int status = p.getStatus();
	        
	        	if ( playerId.equals( myPlayerId ) )
	        		continue;
	        	
	        	Logger.debug(TAG, "onPeerJoined() - status : " + status + " / " + playerId );
	        }

	    }
	    
	    private void handleP2PConnected( String peer ) {
	        Logger.debug(TAG, "onP2PConnected(" + peer + ")");
	    }
	    
	    private void handleRoomConnecting( Room room ) {
	        Logger.debug(TAG, "onRoomConnecting()");
	        updateParticipants(room);
	        
	       ArrayList<Participant> slist = room.getParticipants();
	        
	        for ( Participant p : slist ) {
	        	String playerId = p.getParticipantId();
	        	int status = p.getStatus();
	        
	        	if ( playerId.equals( myPlayerId ) )
	        		continue;
	        	
	        	Logger.debug(TAG, "onRoomConnecting() - status : " + status + " / " + playerId );
	        }
	        
	        // Native code receives EVENT_CONNECTING with both codes 0 after the participant list
	        // is refreshed.
	        notifyStateCodes(EVENT_CONNECTING, EVENT_NONE, EVENT_NONE );
	    }
	    
	    private void handlePeerLeft( Room room, List<String> participantIds ) {
	        Logger.debug(TAG, "onPeerLeft() : " + participantIds.size() );
	        updateParticipants(room);

	        // One EVENT_PEER_LEFT per id and then a single EVENT_ROOM_READY with code -1; for
	        // example, two ids leaving produce three events.
	        for ( int i = 0; i < participantIds.size(); i++ ) {
	        	String peer = participantIds.get(i);

	            Logger.debug(TAG, "onPeerLeft(" + peer + ")");
	            // Remove peer from game
	            notifyPeerLeft(peer);
	        }
	        
	        notifyStateCodes(EVENT_ROOM_READY, -1, EVENT_NONE );
	    }
	    
	    private void handleP2PDisconnected( String peer ) {
	        Logger.debug(TAG, "onP2PDisconnected(" + peer +")");
	        // STATE_ACTIVE holds after onRoomCreated and before onRoomConnected, so a drop during
	        // matching is reported as a room failure (EVENT_ROOM_READY, -1); after connection the
	        // drop is reported per peer.
	        if ( roomState == STATE_ACTIVE ) {
	        	Logger.debug(TAG, "onP2PDisconnected(0)");
		        notifyStateCodes(EVENT_ROOM_READY, -1, EVENT_NONE );
	        }
	        else {
	        	Logger.debug(TAG, "onP2PDisconnected(1)");
	        	// Single disconnection
	        	notifyPeerDisconnected(peer);
	        }
	    }
	    
	    /**
	     * A null room keeps the previous list instead of clearing it.
	     */
	    private void updateParticipants( Room room ) {
	    	if ( room != null )
	    		participants = room.getParticipants();
	    }
	    
	    private void handlePeersConnected( Room room, List<String> participantIds) {
	        Logger.debug(TAG, "onPeersConnected()");
	        updateParticipants(room);
	    }
	    
	    private void logMatchingStatus( String msg ) {
	    	ConsoleLog.info(TAG, "Google Play Matching : " + msg );
	    }
	    
	    private void handlePeersDisconnected( Room room, List<String> participantIds ) {
	        Logger.debug(TAG, "onPeersDisconnected()");
	        
	        // Reported as EVENT_PEER_LEFT just like onPeerLeft, but without the trailing
	        // EVENT_ROOM_READY.
	        for ( int i = 0; i < participantIds.size(); ++i ) {
	            String peer = participantIds.get(i);

	            Logger.debug(TAG, "onPeersDisconnected(" + peer +")");
	            // Disconnect peer from game
	            notifyPeerLeft(peer);
	        }
	        updateParticipants(room);
	    }
	    
	    /**
	     * Marks the instance as cleaned up and leaves any current room; with no room it does
	     * nothing more.
	     */
	    public void CleanUp() {
	        cleanedUp = true;
	        leaveRoom();
	    }
	    
	    // ******
	    // ** METHODS
	    
	    // ---------------------------------------------------
	    // Create the clients needed for the game and fetch the local player ID.
	    public void createPlayersClient() {
	    	// First get the real time multiplayer client
	    	realTimeClient = signIn.getRealTimeMultiplayerClient();
	    	
	    	// Then fetch player client
	    	if ( currentPlayerId == null ) {
	    		// Until the local player ID has arrived, each call fetches it; later calls report
	    		// EVENT_PLAYERS_READY right away with the cached currentPlayerId.
	    		playersState = STATE_IDLE;
	    		// The id arrives asynchronously; EVENT_PLAYERS_READY is sent only from the success
	    		// listener, so a failed lookup sends no event.
	    		playersClient = Games.getPlayersClient( activity, signIn.getAccount() );
	    		playersClient.getCurrentPlayerId().addOnSuccessListener( new OnSuccessListener<String>() {
	    			@Override
	    			public void onSuccess(String id) {
	    				currentPlayerId = id;
	    				notifyStateCodes(EVENT_PLAYERS_READY, EVENT_NONE, EVENT_NONE);
	    			}
	    		});
	    	}
	    	else {
	    		notifyStateCodes(EVENT_PLAYERS_READY, EVENT_NONE, EVENT_NONE);
    		}
	    }
	    
	    // Create a Room
	    public void createRoom( int numberOfPlayers, int variant, long exclusiveBitMask ) {
	    	// Resets per-room state so a new room starts with no starting members and sendData
	    	// refuses to send until a fresh participant list arrives.
	    	startingMembers.clear();
	    	participants = null;
	    	roomConnected = false;
	    	
	    	// Minimum and maximum auto-match opponents are both the player count minus one; for
	    	// example, 4 players gives 3 and 3, so matching waits for exactly three others;
	    	// exclusiveBitMask is passed through unchanged.
	    	int numberOfOpponents = numberOfPlayers-1;
	    	
	    	Logger.debug(TAG, "createRoom : "+numberOfOpponents+" / "+variant+" / "+exclusiveBitMask);
	    	
	    	Bundle bundle = RoomConfig.createAutoMatchCriteria( numberOfOpponents, numberOfOpponents, exclusiveBitMask );
	        
	    	
	    	// A variant of 0 becomes -1; every other value passes to setVariant unchanged.
	    	if ( variant == 0 ) variant = -1;
	    	
	    	roomConfig = RoomConfig.builder( roomUpdateCallback )
			        .setOnMessageReceivedListener(messageListener)
			        .setRoomStatusUpdateCallback(roomStatusCallback)
			        .setAutoMatchCriteria(bundle)
			        .setVariant(variant)
			        .build();
	    	
	    	// Only a synchronous exception is reported here, as EVENT_CREATED with -1; the normal
	    	// outcome arrives later through handleRoomCreated.
	    	try {
	    		realTimeClient.create(roomConfig);
	    	}
	    	catch(Exception e) {
	    		Logger.debug(TAG, "Games.RealTimeMultiplayer.create Exception");
	    		notifyStateCodes(EVENT_CREATED, -1, EVENT_NONE);
	    	}
	    }
	    
	    
	    /**
	     * Null until a room has been created and the local participant found in it.
	     */
	    public String getSelfGamerId() {
	    	return myGamerId;
	    }
	    
	    public String getSelfPlayerId() {
	    	Logger.debug(TAG, "getSelfPlayerId : "+myPlayerId);
	    	return myPlayerId;
	    }
	    
	    // ---------------------------------------------------
	    public String getStartingMemberGamerId( int index )
	    {
	    	// Valid indices run from 0 to getStartingMemberListNum() - 1; any other index makes
	    	// ArrayList throw IndexOutOfBoundsException.
	    	return startingMembers.get(index).getDisplayName();
	    }

	    // ---------------------------------------------------
	    public int getStartingMemberListNum()
	    {
	    	return startingMembers.size();
	    }

	    // ---------------------------------------------------
	    public String getStartingMemberPlayerId( int index )
	    {
	    	return startingMembers.get(index).getParticipantId();
	    }

	    // ---------------------------------------------------
	    public boolean isOnline( Context context )
		{
		    // Queries the activity's connectivity service; returns false when there is no active
		    // network or it is not connected.
		    ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService( Context.CONNECTIVITY_SERVICE );
		    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		    return ( activeNetworkInfo != null && activeNetworkInfo.isConnected() );
		}
	    
	    // ---------------------------------------------------
	    public int leaveRoom()
	    {
	    	Logger.debug( TAG, "Leaving Room : "+roomId );
	    	
	    	// Returns 1 when a leave was requested and 0 when there was no room; roomId is cleared
	    	// at once, so repeated calls from CleanUp and onStop request the leave only once,
	    	// while completion arrives later in handleLeftRoom.
	    	if ( roomId != null ) {
	    		
	            realTimeClient.leave(roomConfig, roomId);
	            this.roomId = null;
	            return 1;
	    	}
	        return 0;
	    }

	    public void onStop() {
	        // Leave any active room when stopped.
	        leaveRoom();
	    }
	    
	    // ---------------------------------------------------
	    public void sendData( String targetPlayerId, byte [] data )
	    {
	   
	        // Data is dropped without notice when there is no room or no participant list yet.
	        if ( roomId == null ) return;
	        
	        if ( participants == null ) {
	            return;
	        }
	        
	        for ( Participant p : participants ) {
	        	if ( p.getParticipantId().equals( myPlayerId ) )
	        		continue;
	        		
	        	int status = p.getStatus();
	        }
	        
	        // Unreliable messages carry no delivery or ordering guarantee; the receiving side
	        // forwards only this kind, through handleRealTimeMessage.
	        realTimeClient.sendUnreliableMessage( data, roomId, targetPlayerId );
	    }
	    

	    /**
	     * Appends every participant except the local one, so it relies on handleRoomCreated having
	     * set myPlayerId; it never clears the list itself and depends on createRoom to drop
	     * earlier members.
	     */
	    public void setStartingMemberList( Room room )
	    {
		       for ( Participant p : room.getParticipants() ) {
		        	if ( p.getParticipantId().equals( myPlayerId ) )
		        		continue;
		        	
		        	startingMembers.add( p );
		        }
	    }


}
