/*
 * A foreground location service records accepted fixes into the active track and drives direct or
 * road guidance state held in the app session. All work that touches the database, route counters
 * or session goes through one unlimited channel of suspend lambdas, drained by a single coroutine.
 * As a result, commands from onStartCommand, location callbacks and route results run one at a
 * time, in the order they arrive. That coroutine first restores any active track and sets
 * initialized; once dismissTask closes the channel, it finishes the track and stops the service. A
 * one-second ticker and the language and connectivity listeners keep the ongoing notification
 * current, and notifyState stops the service once nothing is recording, active or preparing.
 */
package sa.ralrelin.location

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.location.LocationManagerCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sa.ralrelin.BuildConfig
import sa.ralrelin.DesertApp
import sa.ralrelin.MainActivity
import sa.ralrelin.R
import sa.ralrelin.data.Track
import sa.ralrelin.data.TrackPoint
import sa.ralrelin.data.isInternetAvailable
import sa.ralrelin.domain.ExperienceState
import sa.ralrelin.domain.Fix
import sa.ralrelin.domain.Geo
import sa.ralrelin.domain.LocationSelection
import sa.ralrelin.domain.LocationState
import sa.ralrelin.domain.RoadState
import sa.ralrelin.localization.Texts
import sa.ralrelin.ui.captureText
import sa.ralrelin.ui.locationText
import sa.ralrelin.ui.roadText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max
import kotlin.math.min

class NavigationService : Service(), LocationListener {
    /**
     * SupervisorJob keeps one failing child, such as a route job, from cancelling the ticker or
     * the event loop.
     */
    private val scope = CoroutineScope(SupervisorJob()+Dispatchers.IO)
    /**
     * Unlimited capacity means trySend from main-thread callbacks never fails for lack of room; it
     * fails only after close, and the event is then dropped.
     */
    private val events = Channel<suspend () -> Unit>(Channel.UNLIMITED)
    private lateinit var manager: LocationManager
    /**
     * Lets unforced refreshes skip reposting a notification whose text has not changed.
     */
    private var lastNotificationText = ""
    /**
     * Id of the track receiving points, or null when not recording; set and cleared inside queued
     * events and the restore step.
     */
    internal var recording: String? = null
    @Volatile internal var lastCapturedTime: Long? = null
    @Volatile private var initialized = false
    /**
     * True while an event runs, so an unforced notifyState from the ticker does not stop the
     * service in the middle of an event.
     */
    @Volatile private var processing = false
    /**
     * Set once by dismissTask; afterwards queued events are skipped, fixes are ignored and
     * notifications are suppressed.
     */
    @Volatile private var closing = false
    internal val app: DesertApp get() = application as DesertApp
    /**
     * Only the "arabic" key matters: it recreates the channel with its localized name and reposts
     * the notification text.
     */
    private val languageChanged = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when(key){"arabic"->{updateChannel(); notifyState()}}
    }
    private val connectivity by lazy { getSystemService(ConnectivityManager::class.java) }
    /**
     * Both callbacks only re-check connectivity; the road-only shutdown itself runs as a queued
     * event.
     */
    private val networkCallback=object:ConnectivityManager.NetworkCallback(){
        override fun onLost(network: Network)=stopRoadIfOffline()
        override fun onCapabilitiesChanged(network:Network,capabilities:NetworkCapabilities)=stopRoadIfOffline()
    }
    internal fun online()=connectivity.isInternetAvailable()
    override fun onCreate(){
        super.onCreate()
        manager=getSystemService(LocationManager::class.java)
        // Registered here and unregistered in onDestroy.
        connectivity.registerDefaultNetworkCallback(networkCallback)
        updateChannel()
        // The service enters the foreground only with fine location permission; notification id 7
        // is shared with notifyState and dismissTask.
        val hasLocationPermission=checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED
        if(hasLocationPermission){
            try{
                startForeground(7,notification(statusText()))
            }catch(_:RuntimeException){
                app.session.telemetry{it.copy(serviceFailure=true)}
                stopSelf(); return
            }
        }
        app.session.preferences.registerOnSharedPreferenceChangeListener(languageChanged)
        // Unforced ticks repost only when the status text changed, for example when the capture
        // age moves on.
        scope.launch {
            while(isActive){
                delay(1000)
                notifyState(false)
            }
        }
        scope.launch{
            // A zero dismissedAt means no dismissal is pending, so any track left active in the
            // database resumes recording.
            if(app.session.preferences.getLong("dismissedAt",0)==0L){
                try{
                    recording=app.database.dao().activeTrack()?.id
                    // lastPointTime may be null for a track with no points yet.
                    lastCapturedTime=recording?.let{app.database.dao().lastPointTime(it)}
                    app.session.telemetry{it.copy(recording=recording,lastCaptureTime=lastCapturedTime)}
                }catch(exception:Exception){
                    // Cancellation is rethrown so that scope.cancel still ends the coroutine.
                    if(exception is CancellationException) throw exception
                    app.session.telemetry{it.copy(operationFailed=true)}
                }
            }
            // Set even when restoring failed or was skipped, so notifications can start either
            // way.
            initialized=true
            // The loop ends only when the channel is closed; cancelling the scope ends it with an
            // exception instead, skipping the block below.
            for(event in events){
                // Events still queued after dismissal are drained without running.
                if(closing) continue
                processing=true
                // A failing event only flags operationFailed; the loop keeps serving later events.
                try{event()}
                catch(exception:Exception){
                    if(exception is CancellationException) throw exception
                    app.session.telemetry{it.copy(operationFailed=true)}
                }
                finally{processing=false}
            }
            // Only dismissTask sets closing, so a close from onDestroy alone skips this finishing
            // step.
            if(closing){
                // The end time is the stored dismissal time, or now if none exists; maxOf keeps
                // the end from preceding the start, so started 1000 with dismissedAt 900 finishes
                // at 1000.
                val end=app.session.preferences.getLong("dismissedAt",System.currentTimeMillis())
                try{
                    app.database.dao().activeTrack()?.let{app.database.dao().finishTrack(it.id,maxOf(it.started,end))}
                }catch(exception:Exception){
                    if(exception is CancellationException) throw exception
                    app.session.telemetry{it.copy(operationFailed=true)}
                }finally{
                    // The finally block clears session guidance and stops the service on the main
                    // thread even when finishTrack throws.
                    recording=null
                    app.session.telemetry{it.copy(active=false,recording=null,route=null,remaining=null,preparing=false)}
                    withContext(Dispatchers.Main){stopSelf()}
                }
            }
        }
    }
    override fun onStartCommand(intent:Intent?,flags:Int,startId:Int):Int{
        // An exit request, or a dismissal already in progress or stored, tears everything down and
        // asks not to be restarted.
        if(intent?.action=="exit"||closing||app.session.preferences.getLong("dismissedAt",0)>0){dismissTask(); return START_NOT_STICKY}
        val hasLocationPermission=checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED
        // Without permission, stop requests are still handed to the event queue without entering
        // the foreground.
        if(!hasLocationPermission && intent?.action in listOf("stop-record","stop-navigation")){
            events.trySend{handleStartCommand(intent)}
            return START_NOT_STICKY
        }
        if(hasLocationPermission){
            try{
                startForeground(7,notification(statusText()))
            }catch(_:RuntimeException){
                app.session.telemetry{it.copy(serviceFailure=true)}
                stopSelf(); return START_NOT_STICKY
            }
        }
        else{app.session.telemetry{it.copy(serviceFailure=false)}; stopSelf(); return START_NOT_STICKY}
        app.session.telemetry{it.copy(serviceFailure=false)}
        try{
            // Each provider present on the device is asked for updates every 1.5 s with no minimum
            // distance, delivered on the main looper.
            listOf(LocationManager.GPS_PROVIDER,LocationManager.NETWORK_PROVIDER).forEach{
                if(manager.allProviders.contains(it))
                    manager.requestLocationUpdates(it,1_500L,0f,this,Looper.getMainLooper())
            }
        }catch(_:Throwable){
            app.session.telemetry{it.copy(serviceFailure=true)}
        }
        when(intent?.action){
            "record"->events.trySend{
                // When already recording, the current id is kept; otherwise an active track left
                // in the database is resumed before a new one is created.
                val track=if(recording==null) app.database.dao().activeTrack() else null
                if(track!=null){recording=track.id; lastCapturedTime=app.database.dao().lastPointTime(track.id)}
                if(recording==null){
                    val tentativeId=UUID.randomUUID().toString()
                    val arabic=app.session.preferences.getBoolean("arabic",true)
                    // The name is the localized default plus a timestamp formatted with Locale.US,
                    // so the digits stay Western in either language.
                    app.database.dao().insertTrack(Track(tentativeId,Texts.get(arabic,R.string.recording_default_name)+" "+
                        SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.US).format(Date()),System.currentTimeMillis()))
                    recording=tentativeId
                    lastCapturedTime=null
                }
                app.session.telemetry{it.copy(recording=recording,message="",operationFailed=false,captureFailed=false,lastCaptureTime=lastCapturedTime)}
                notifyState()
            }
            "stop-record"->events.trySend{
                recording?.let{app.database.dao().finishTrack(it,System.currentTimeMillis())}
                recording=null
                lastCapturedTime=null
                app.session.telemetry{it.copy(recording=null,message="",operationFailed=false,captureFailed=false,lastCaptureTime=null)}
                notifyState()
            }
            "navigate"->events.trySend{
                // Bumping routeGeneration makes any pending route result stale, and every
                // per-route counter restarts from zero.
                routeGeneration++; routeJob?.cancel(); routing=false; arrivalFixes=0; arrivalTime=0; segment=0; deviated=0; lastReroute=0
                val state=app.session.state.value
                // Direct mode needs no route and becomes active at once; remaining distance is
                // then computed for each fix.
                if(state.mode=="direct")app.session.update{it.copy(active=true,message="",preparing=false)}
                else{
                    // Road guidance requires internet; offline, it stops immediately with the
                    // road-online-only message.
                    if(!online())app.session.update{it.copy(active=false,route=null,instruction="",remaining=null,message="road-online-only",preparing=false,roadState=RoadState.STOPPED_OFFLINE,maneuverDistance=null)}
                    else{app.session.update{it.copy(active=false,route=null,instruction="",remaining=null,message="",preparing=true,roadState=RoadState.WAITING_FOR_LOCATION,maneuverDistance=null)}
                        // A usable in-region fix already on hand starts routing right away;
                        // otherwise the preparing branch in onLocationChanged routes on the next
                        // accepted fix.
                        app.session.fix.value?.let{fix->if(fix.usable()&&app.regions.contains(fix.point)&&state.destination!=null)reroute(fix,state.destination)}}
                }
                notifyState()
            }
            "stop-navigation"->events.trySend{
                routeGeneration++; routeJob?.cancel(); routing=false
                app.session.update{it.copy(active=false,route=null,instruction="",remaining=null,preparing=false,roadState=RoadState.SELECTED,maneuverDistance=null)}
                notifyState()
            }
            "stop-service"->{manager.removeUpdates(this); stopAndCancel()}
        }
        // notifyState does nothing while locationActive is false.
        app.session.locationActive.value=true
        return START_NOT_STICKY
    }
    /**
     * Performs the stop-record and stop-navigation work directly on the caller's coroutine rather
     * than through the queue.
     */
    private suspend fun handleAction(intent:Intent?){
        when(intent?.action){
            "stop-record"->{recording?.let{app.database.dao().finishTrack(it,System.currentTimeMillis())}; recording=null; lastCapturedTime=null; app.session.telemetry{it.copy(recording=null,message="",operationFailed=false,captureFailed=false,lastCaptureTime=null)}; notifyState()}
            "stop-navigation"->{routeGeneration++; routeJob?.cancel(); routing=false; app.session.update{it.copy(active=false,route=null,instruction="",remaining=null,preparing=false,roadState=RoadState.SELECTED,maneuverDistance=null)}; notifyState()}
        }
    }
    override fun onLocationChanged(location:Location){
        if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED)return
        // Mock-provider fixes are accepted only in debug builds.
        if(location.isFromMockProvider&&!BuildConfig.DEBUG)return
        if(closing)return
        // accept returns either the current or the new fix; the identity check proceeds only when
        // the new object itself wins.
        val fix=location.toFix(); val accepted=LocationSelection.accept(app.session.fix.value,fix,System.currentTimeMillis())
        if(accepted!==fix)return; app.session.fix.value=fix
        // Only usable fixes inside known regions are captured or drive guidance; any other fix
        // resets the arrival streak.
        if(fix.usable()&&app.regions.contains(fix.point)){
            // The fix is captured before any guidance step, so recording works whether or not
            // navigation is running.
            events.trySend{capture(fix)
                val state=app.session.state.value
                val destination=state.destination?:return@trySend
                if(state.mode=="road"&&!online()){stopRoadIfOffline();return@trySend}
                // A road request that is still preparing gets its first route from this fix.
                if(state.preparing&&state.mode=="road"){reroute(fix,destination);return@trySend}
                if(!state.active)return@trySend
                if(state.mode=="direct"){app.session.telemetry{it.copy(remaining=Geo.distance(fix.point,destination.point))};return@trySend}
                val route=state.route?:run{reroute(fix,destination);return@trySend}
                // The nearest-segment search is limited to 4 segments back and 150 ahead; with
                // segment 2 on a 300-point route, it scans 0..152. A one-point route gives an
                // empty range, and the event returns.
                val from=max(0,segment-4); val to=min(route.points.lastIndex-1,segment+150)
                val nearest=(from..to).minByOrNull{Geo.segmentDistance(fix.point,route.points[it],route.points[it+1]).first}?:return@trySend
                val projection=Geo.segmentDistance(fix.point,route.points[nearest],route.points[nearest+1])
                // Progress only moves forward, and only when the fix is within 50 m of the nearest
                // segment.
                if(projection.first<50.0)segment=max(segment,nearest)
                // Remaining distance is the distance to the end of the current segment plus the
                // length of every later segment; with 4 points and segment 1, that is the distance
                // to point 2 plus the length from point 2 to point 3.
                val remaining=Geo.distance(fix.point,route.points[segment+1])+((segment+1)..<route.points.lastIndex).sumOf{Geo.distance(route.points[it],route.points[it+1])}
                val nextManeuver=route.maneuvers.firstOrNull{it.index>segment}
                val arabic=app.session.preferences.getBoolean("arabic",true)
                val instruction=nextManeuver?.text(arabic)?:""
                // Summed the same way, but only up to the maneuver's point; if the maneuver sits
                // at segment+1, the range is empty and only the direct distance counts.
                val maneuverDistance=nextManeuver?.let{Geo.distance(fix.point,route.points[segment+1])+((segment+1)..<it.index).sumOf{index->Geo.distance(route.points[index],route.points[index+1])}}
                // Each fix timestamp counts once toward the streak, and any non-candidate fix
                // resets it to zero.
                if(fix.time>arrivalTime){
                    arrivalFixes=if(ExperienceState.arrivalCandidate(fix,destination.point,System.currentTimeMillis()))arrivalFixes+1 else 0
                    arrivalTime=fix.time
                }
                // Three consecutive arrival candidates end guidance as arrived.
                if(arrivalFixes>=3){
                    app.session.update{it.copy(active=false,instruction="",remaining=0.0,preparing=false,roadState=RoadState.ARRIVED,maneuverDistance=null)}
                    notifyState(); return@trySend
                }
                app.session.telemetry{it.copy(instruction=instruction,remaining=remaining,maneuverDistance=maneuverDistance,maneuverIndex=nextManeuver?.index)}
                // The off-route threshold is the larger of 60 m and twice the accuracy, so 40 m
                // accuracy gives 80 m; three off-route fixes in a row request a reroute, which
                // reroute still throttles.
                deviated=if(projection.first>max(60.0,fix.accuracy*2.0))deviated+1 else 0
                if(deviated>=3)reroute(fix,destination)
            }
        } else events.trySend{arrivalFixes=0;arrivalTime=fix.time}
    }
    /**
     * These guidance counters are read and written only inside queued events and the resets that
     * bump routeGeneration.
     */
    internal var deviated=0; private var lastReroute=0L
    internal var segment=0
    @Volatile internal var routing=false
    @Volatile internal var routeGeneration=0
    internal var routeJob:Job?=null
    /**
     * At most one route request runs at a time, and requests start at least 20 s apart. The route
     * is fetched outside the event loop, and its result is queued back, applied only if no reset
     * bumped routeGeneration in the meantime.
     */
    private fun reroute(fix:Fix,destination:Destination){
        val now=System.currentTimeMillis()
        if(routing||now-lastReroute<20_000)return
        routing=true; lastReroute=now; val generation=routeGeneration
        // Shows calculating before the first route and rerouting once a route exists.
        app.session.telemetry{it.copy(roadState=if(it.route==null)RoadState.CALCULATING else RoadState.REROUTING)}
        routeJob=scope.launch{
            try{
                val route=app.routing.route(fix.point,destination.point)
                events.send{if(generation==routeGeneration){
                    routing=false
                    // Segment indexes restart because the new route has its own point list.
                    segment=0
                    // A route is applied only while road guidance to the same destination is still
                    // wanted; a failure only while that destination is still active or preparing.
                    if(route!=null)rerouteIfCurrent(generation,destination,route) else markRerouteFailed(generation,destination)
                    notifyState()
                } }
            }catch(exception:CancellationException){throw exception}
            catch(_:Exception){events.send{markRerouteFailed(generation,destination); notifyState()}}
            finally{if(generation==routeGeneration)routing=false}
        }
    }
    private fun stopRoadIfOffline(){
        // Connectivity is checked on the callback thread, and the mode and activity are re-checked
        // inside the event before road guidance is stopped.
        if(!online())events.trySend{val state=app.session.state.value; if(state.mode=="road"&&(state.active||state.preparing)){routeGeneration++; routeJob?.cancel(); routing=false; app.session.update{it.copy(active=false,route=null,instruction="",remaining=null,message="road-online-only",preparing=false,roadState=RoadState.STOPPED_OFFLINE,maneuverDistance=null)}; notifyState()}}
    }
    /**
     * Timestamp of the last fix counted toward the arrival streak.
     */
    private var arrivalTime=0L
    private var arrivalFixes=0
    /**
     * Does nothing when not recording; a failed insert only flags captureFailed, so guidance for
     * the same fix still runs.
     */
    private suspend fun capture(fix:Fix){
        recording?.let{
            try{
                app.database.dao().insertPoint(TrackPoint(it,fix.time,fix.point.lat,fix.point.lon,fix.accuracy,fix.altitude))
                lastCapturedTime=fix.time
                app.session.telemetry{current->current.copy(captureFailed=false,lastCaptureTime=fix.time)}
            }catch(exception:Exception){
                if(exception is CancellationException)throw exception
                app.session.telemetry{current->current.copy(captureFailed=true)}
            }
        }
    }
    /**
     * Provider toggles need no handling here, because statusText reads isLocationEnabled on each
     * refresh.
     */
    override fun onProviderDisabled(provider:String){}
    override fun onProviderEnabled(provider:String){}
    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent:Intent?):Nothing?=null
    /**
     * Tapping the notification opens MainActivity, and its stop action sends stop-record back to
     * this service; the two pending intents use distinct request codes.
     */
    private fun notification(text:String):Notification{
        val open=PendingIntent.getActivity(this,0,Intent(this,MainActivity::class.java),PendingIntent.FLAG_IMMUTABLE)
        val stop=PendingIntent.getService(this,1,Intent(this,NavigationService::class.java).setAction("stop-record"),PendingIntent.FLAG_IMMUTABLE)
        val builder=NotificationCompat.Builder(this,"navigation").setSmallIcon(R.drawable.app_icon).setContentTitle("دليل البر · RalreLin").setContentText(text).setStyle(NotificationCompat.BigTextStyle().bigText(text)).setContentIntent(open).setOngoing(true)
        // The stop action appears only while the session reports a recording.
        if(app.session.state.value.recording!=null)builder.addAction(0,Texts.get(app.session.preferences.getBoolean("arabic",true),R.string.notification_stop_recording),stop)
        return builder.build()
    }
    private fun updateChannel(){
        // IMPORTANCE_LOW keeps the ongoing notification silent; recreating an existing channel
        // updates its localized name.
        getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("navigation",Texts.get(app.session.preferences.getBoolean("arabic",true),R.string.notification_channel),NotificationManager.IMPORTANCE_LOW))
    }
    private fun statusText():String{
        val state=app.session.state.value
        val arabic=app.session.preferences.getBoolean("arabic",true)
        val fix=app.session.fix.value
        val location=ExperienceState.location(
            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED,
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED,
            LocationManagerCompat.isLocationEnabled(manager),
            state.serviceFailure,fix,fix!=null&&app.regions.contains(fix.point),System.currentTimeMillis())
        // In road mode, the road state is shown, except that a location problem takes priority
        // while guiding or rerouting. Outside road mode, active direct guidance with a usable
        // location gets its own text, and otherwise the location state is shown.
        val status=if(state.mode=="road"&&state.destination!=null&&state.roadState!=RoadState.SELECTED){
            if(location!=LocationState.USABLE&&state.roadState in listOf(RoadState.GUIDING,RoadState.REROUTING))locationText(location,arabic)else roadText(state.roadState,arabic)
        }else if(state.active&&location==LocationState.USABLE)Texts.get(arabic,R.string.ui_direct_guidance_active_13) else locationText(location,arabic)
        // While recording, a capture status is appended after " · ".
        val capture=if(state.recording!=null)captureText(ExperienceState.capture(state.lastCaptureTime,System.currentTimeMillis(),state.captureFailed,app.session.locationActive.value),arabic) else null
        return listOfNotNull(status,capture).joinToString(" · ")
    }
    /**
     * Synchronized because the ticker, main-thread listeners and queued events all call it. Once
     * nothing is recording, active or preparing, it removes the notification and stops the
     * service, but an unforced call waits while an event is running.
     */
    @Synchronized private fun notifyState(force:Boolean=true){
        if(closing||!initialized||!app.session.locationActive.value)return
        val state=app.session.state.value
        if(state.recording==null&&!state.active&&!state.preparing){
            if(!processing||force){stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()}
            return
        }
        val text=statusText()
        if(force||text!=lastNotificationText){
            lastNotificationText=text
            getSystemService(NotificationManager::class.java).notify(7,notification(text))
        }
    }
    /**
     * Guarded by closing, so repeated exit requests run it only once.
     */
    private fun dismissTask(){
        if(closing)return
        // Set first, so location callbacks and queued events stop acting before the teardown.
        closing=true
        try{app.session.dismiss()}catch(_:Throwable){app.session.telemetry{it.copy(active=false,preparing=false,operationFailed=true)}}
        routeGeneration++; routeJob?.cancel(); routing=false
        manager.removeUpdates(this)
        app.offlineMaps.pauseAll()
        stopForeground(STOP_FOREGROUND_REMOVE)
        getSystemService(NotificationManager::class.java).cancel(7)
        // Closing the channel lets the event loop drain, finish the active track and then stop the
        // service.
        events.close()
    }
    override fun onTaskRemoved(rootIntent: Intent?){dismissTask(); super.onTaskRemoved(rootIntent)}
    /**
     * Cancelling the scope ends the ticker, any route job and the event loop.
     */
    override fun onDestroy(){app.session.preferences.unregisterOnSharedPreferenceChangeListener(languageChanged); connectivity.unregisterNetworkCallback(networkCallback); app.session.locationActive.value=false; manager.removeUpdates(this); events.close(); scope.cancel(); super.onDestroy()}
}
