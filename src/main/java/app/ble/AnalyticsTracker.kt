/*
 * Sends app analytics events to Mixpanel. Construction builds a DeviceTracker, gets the Mixpanel
 * instance and reads the debuggable flag, then registers the default super properties before any
 * event can be tracked. track passes each event through the plugin list in order and hands every
 * resulting event to an EventDispatcher built on this tracker. registerSession and
 * registerUserProperties both register an id-keyed super property map, and registerSession also
 * tracks a SessionEvent when the DeviceTracker accepts the rssi. Property keys and the string
 * given to MixpanelAPI.getInstance come from StringDecoder at runtime.
 */
package app.ble

import android.content.Context
import android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE
import com.assaabloy.mobilekeys.api.EventParameters
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class AnalyticsTracker(
  context: Context,
  private val config: AppConfig,
  private val sender: Sender,
  private val token: String,
  private val eventParameters: EventParameters,
  private val plugins: List<EventPlugin>,
) : Tracker {

  companion object {
    private var string1: String = ""
    private var string2: String = ""
    private var string3: String = ""
    private var string4: String = ""
    private var string5: String = ""
    private var string6: String = ""
    private var string7: String = ""
    private var string8: String = ""
    private var string9: String = ""
    private var string10: String = ""
    private var string11: String = ""
    private var string12: String = ""

    /**
     * Runs once, when the class is first initialized. Each field is replaced by StringDecoder's
     * result for its current value and the given characters.
     */
    init {
      string1 = StringDecoder.decodeA(string1, 'R', '\u0005')
      string2 = StringDecoder.decodeB(string2, '6', '\u00a0', '\u0001')
      string3 = StringDecoder.decodeA(string3, '\u00af', '\u0005')
      string4 = StringDecoder.decodeB(string4, '\u00bc', '-', '\u0001')
      string5 = StringDecoder.decodeB(string5, '\u0011', '\u00e4', '\u0002')
      string6 = StringDecoder.decodeA(string6, '\u00ec', '\u0002')
      string7 = StringDecoder.decodeB(string7, '\u00bc', 'W', '\u0001')
      string8 = StringDecoder.decodeB(string8, '\u00ef', '\u000b', '\u0001')
      string9 = StringDecoder.decodeA(string9, '\u00d7', '\u0000')
      string10 = StringDecoder.decodeA(string10, ']', '\u0000')
      string11 = StringDecoder.decodeB(string11, 'C', 'L', '\u0003')
      string12 = StringDecoder.decodeB(string12, '\u00eb', '\u00c0', '\u0001')
    }

    /**
     * Always false, so the property registered from it in registerDefaultProperties is always
     * false.
     */
    @Suppress("SameReturnValue")
    private fun isSuppressed(): Boolean = false
  }

  /**
   * Built from the joined app info and the device id. Its shouldSend decides whether
   * registerSession tracks a SessionEvent.
   */
  private val deviceTracker = DeviceTracker(buildAppInfo(config), DeviceIdSource.deviceId(context))

  internal val mixpanel = createMixpanel(context)

  /**
   * True when the app's ApplicationInfo flags include FLAG_DEBUGGABLE. It is sent as a default
   * super property.
   */
  private val debuggable = context.run { hasFlag(applicationInfo.flags, FLAG_DEBUGGABLE) }

  private val logger: Logger = LoggerFactory.getLogger(AnalyticsTracker::class.java)

  /**
   * Property initializers run first, in declaration order, so mixpanel, deviceTracker and
   * debuggable are all set before registerDefaultProperties reads them.
   */
  init {
    registerDefaultProperties()
  }

  private fun createMixpanel(context: Context): MixpanelAPI {
    return MixpanelAPI.getInstance(context, StringDecoder.decodeA("", '\u00b3', '\u0000'))
  }

  /**
   * Joins the four config values in this fixed order. The same string goes to DeviceTracker and to
   * a default property.
   */
  private fun buildAppInfo(config: AppConfig): String = config.packageName + "" +
      config.versionName + "" +
      config.buildNumber + "" +
      config.sdkVersion

  // Runs the event through every plugin in turn, then hands each resulting event to the action.
  private fun eventChain(event: Event, action: (Event) -> Unit) {
    // Each plugin receives the previous plugin's output, so a plugin may drop, replace or add
    // events. With an empty plugin list, only the original event reaches the action.
    var events: Iterable<Event> = EventIterables.of(event)
    for (plugin in plugins) {
      events = plugin.process(events)
    }
    for (processed in events) {
      action(processed)
    }
  }

  override fun track(event: Event) {
    // A new EventDispatcher on this tracker is made for each call and receives every event left
    // after the plugins.
    eventChain(event, EventDispatcher(this))
  }

  override fun timeEvent(type: Event.Type) {
    mixpanel.timeEvent(type.eventName)
  }

  @Throws(IllegalAccessException::class, NoSuchMethodException::class)
  override fun registerSession(mixpanelId: String, rssi: Int) {
    // The super properties are registered before the session check, so a SessionEvent tracked
    // below already carries them.
    val superProperties = buildSuperProperties(mixpanelId)
    mixpanel.registerSuperPropertiesMap(superProperties)

    // The same rssi decides whether to send and goes into the SessionEvent.
    val isNewSession = deviceTracker.shouldSend(rssi)
    if (isNewSession) track(SessionEvent(rssi))
  }

  override fun registerDefaultProperties() {
    val properties = mutableMapOf<String, Any>(
      StringDecoder.decodeB("", '\u0001', '\u009f', '\u0001') to this.token,
      StringDecoder.decodeB("", '\u00b5', ']', '\u0002') to config.sdkVersion,
      StringDecoder.decodeA("", '\u00db', '\u0000') to buildAppInfo(config),
      StringDecoder.decodeA("", '\u00f7', '\u0001') to config.platform,
      StringDecoder.decodeB("", 'w', 'J', '\u0000') to isSuppressed(),
      StringDecoder.decodeB("", '\b', 'd', '\u0000') to debuggable,
    )
    // A non-null customEventValue is added to the map. When it is null, a super property is
    // removed from Mixpanel instead, and the map keeps its six entries.
    eventParameters.customEventValue()?.let { customEventValue ->
      properties[StringDecoder.decodeA("", '\u00c2', '\u0002')] = customEventValue
    } ?: mixpanel.unregisterSuperProperty(StringDecoder.decodeB("", '\u0091', '\u00a7', '\u0002'))
    // Mixpanel attaches registered super properties to events tracked afterwards.
    mixpanel.registerSuperPropertiesMap(properties)
  }

  override fun registerUserProperties(mixpanelId: String) {
    val superProperties = buildSuperProperties(mixpanelId)
    mixpanel.registerSuperPropertiesMap(superProperties)
  }

  private fun buildSuperProperties(mixpanelId: String?): MutableMap<String, Any> {
    val superProperties = LinkedHashMap<String, Any>()
    // A null id adds no entry, leaving only the entry set below. LinkedHashMap keeps the entries
    // in insertion order.
    mixpanelId?.let { property ->
      superProperties[StringDecoder.decodeA("", ';', '\u0004')] = property
    }
    superProperties[StringDecoder.decodeA("", '\u0012', '\u0002')] = ""
    return superProperties
  }

  /**
   * Bitwise AND. For example, value 0b0110 and flag 0b0010 give 0b0010, which is not 0, so the
   * result is true.
   */
  fun hasFlag(value: Int, flag: Int) = value and flag != 0
}
