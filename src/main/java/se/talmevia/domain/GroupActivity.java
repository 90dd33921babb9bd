/*
 * Models one scheduled group activity read from the server's version-2 JSON API, together with the
 * booking and waiting-list state the user holds for it. The static load methods build request URLs
 * from the shared include list. They open a JSONParser2, move its JsonReader to the activity
 * values, and let parse build each element; the lists come back sorted by start and then end time.
 * The book, bookQueue, cancel and cancelQueue methods send booking requests and return null on
 * success or a localized error message. The static date formats are shared by all instances and
 * must be set through setTimeFormat before either localized time getter is called.
 */
package se.talmevia.domain;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.joda.time.Duration;
import org.json.JSONException;

import se.talmevia.api.json.GroupActivityErrorCodes;
import se.talmevia.api.json.JSONParser2;
import se.talmevia.api.json.JSon2;
import se.talmevia.api.json.NoConnectionToServerException;
import se.talmevia.ui.BaseActivity;
import se.talmevia.util.HttpMethod;
import se.talmevia.util.Utils;
import se.talmevia.wellness.R;

/**
 * Instances sort by start time and then end time, but equals compares only the id, so two
 * different activities with identical times compare as 0.
 */
public class GroupActivity implements Comparable<GroupActivity>,
        JSon2<GroupActivity>, Identifiable {
    /**
     * The query fragment is built once. The %prefix% placeholder is replaced per endpoint, and the
     * last entry has no trailing ampersand, so callers can append "&..." directly.
     */
    @SuppressWarnings("StringBufferReplaceableByString")
    private static String include = "response.include=%prefix%.id&";

    static {
        // The order of these entries does not matter to parsing, because parse dispatches on key
        // names.
        include += "response.include=%prefix%.businessunit.id&";
        include += "response.include=%prefix%.businessunit.name&";
        include += "response.include=%prefix%.start.timepoint&";
        include += "response.include=%prefix%.end.timepoint.timestamp&";
        include += "response.include=%prefix%.product&";
        include += "response.include=%prefix%.resources.resource.id&";
        include += "response.include=%prefix%.resources.resource.name&";
        include += "response.include=%prefix%.resources.resource.employee&";
        include += "response.include=%prefix%.resources.resource.businessunits.businessunit.id&";
        include += "response.include=%prefix%.resources.resource.businessunits.businessunit.name&";
        include += "response.include=%prefix%.bookableslots&";
        include += "response.include=%prefix%.freeslots&";
        include += "response.include=%prefix%.totalslots&";
        include += "response.include=%prefix%.slotsreservedfordropin&";
        include += "response.include=%prefix%.cancelled&";
        include += "response.include=%prefix%.externalmessage&";
        include += "response.include=%prefix%.activity.businessunit.id&";
        include += "response.include=%prefix%.activity.businessunit.name&";
        include += "response.include=%prefix%.activity.bookableslots&";
        include += "response.include=%prefix%.activity.totalslots&";
        include += "response.include=%prefix%.activity.bookingid&";
        include += "response.include=%prefix%.waitinglistsize&";
        include += "response.include=%prefix%.waitinglistposition&";
        include += "response.include=%prefix%.bookingid&";
        include += "response.include=%prefix%.activityid&";
        include += "response.include=%prefix%.bookingtype&";
        include += "response.include=%prefix%.type";
    }


    /**
     * The three %s are filled with the API base, the start date and the end date. With the prefix
     * "activities.activity", the first include reads "response.include=activities.activity.id&".
     */
    private static final String urlLoadList = "%s/api/ver2/activities.json?startdate=%s&enddate=%s&response.include=activities.startdate&"
            + include.replaceAll("%prefix%", "activities.activity");
    /**
     * The %s slots take the API base, the booking type ("ordinary" or "waitinglist") and the end
     * date, and the include prefix becomes "activitybookings.activitybooking".
     */
    private static final String urlLoadMy = "%s/api/ver2/activitybookings.json?type=%s&enddate=%s&response.include=activitybookings.startdate&"
            + include.replaceAll("%prefix%", "activitybookings.activitybooking");

    /**
     * Both formats are static and shared by every instance, and they stay null until setTimeFormat
     * runs.
     */
    private static DateFormat dateTimeFormat;
    private static DateFormat timeFormat;
    private Integer id;
    private String name;
    private Integer productId;
    /**
     * The raw date and time strings from the start timepoint are used only by toString.
     */
    private String date;
    private String time;
    private String personResource;
    private List<Integer> personResourceIds;
    private String roomResource;
    /**
     * Boxed slot counts stay null until parsed, and parse uses that null to decide whether the
     * nested activity object may fill them. The display methods unbox bookable and total, so those
     * must have been parsed first.
     */
    private Integer bookable;
    private Integer free;
    private Integer total;
    private Integer reservedForDropin;
    private boolean cancelled;
    /**
     * Holds the booking id of the user's waiting-list entry, and cancelQueue sends it.
     */
    private Integer waitinglistid;
    private String waitinglistposition;
    /**
     * The value -1 means no waiting-list size was received, and usesWaitingList tests for exactly
     * that.
     */
    private int waitinglistSize = -1;
    private String externalMessage;
    private BusinessUnit businessUnit;
    /**
     * Start and end times are epoch milliseconds; parse scales the server timestamps by 1000 to
     * get them.
     */
    private Long startTime;
    private Long endTime;
    private Integer bookingid;
    private boolean loading;

    /**
     * Rebuilds both formats from the default locale's SHORT patterns, forcing a 12- or 24-hour
     * clock to match the device setting. For example, "HH:mm" becomes "hh:mm a" on a 12-hour
     * device, and "h:mm a" becomes "H:mm" on a 24-hour device.
     */
    public static void setTimeFormat(Context context) {
        boolean v12 = !android.text.format.DateFormat.is24HourFormat(context);

        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT,
                Locale.getDefault());
        // Only a SimpleDateFormat exposes a pattern that can be rewritten; any other DateFormat is
        // kept as the locale supplies it.
        if (timeFormat instanceof SimpleDateFormat) {
            String pattern = ((SimpleDateFormat) timeFormat).toPattern();
            if (v12) {
                // Lowercase h is the 1–12 hour field. The " a" marker is added only when the
                // pattern does not already end with it, so the AM/PM text is not doubled.
                pattern = pattern.replace("H", "h");
                if (!pattern.endsWith(" a")) {
                    pattern += " a";
                }
                timeFormat = new SimpleDateFormat(pattern,
                        Locale.getDefault());
            } else {
                // For a 24-hour clock the hour field is switched to H and the AM/PM marker is
                // dropped.
                timeFormat = new SimpleDateFormat(pattern.replace("h", "H")
                        .replace(" a", ""), Locale.getDefault());
            }
        }

        // No locale is passed here, so the default locale is used, just as for the time format
        // above.
        dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT);
        if (dateTimeFormat instanceof SimpleDateFormat) {
            String pattern = ((SimpleDateFormat) dateTimeFormat).toPattern();
            if (v12) {
                pattern = pattern.replace("H", "h");
                if (!pattern.endsWith(" a")) {
                    pattern += " a";
                }
                dateTimeFormat = new SimpleDateFormat(pattern.replace("H", "h"),
                        Locale.getDefault());
            } else {
                dateTimeFormat = new SimpleDateFormat(pattern.replace("h", "H")
                        .replace(" a", ""), Locale.getDefault());
            }
        }
    }

    /**
     * Reads one activity object from a reader positioned at BEGIN_OBJECT and returns a new
     * instance, leaving this one untouched. Unknown keys are skipped. An IOException yields null
     * instead of an exception.
     */
    public GroupActivity parse(JsonReader data) throws JSONException {
        GroupActivity groupActivity;
        try {
            data.beginObject();

            groupActivity = new GroupActivity();
            // The booking id and the booking type can arrive in either order, and whichever comes
            // second decides where the id goes. For {"bookingid":55,"type":"waitinglist"}, 55 is
            // held as pending until the type arrives; since the type is not "ordinary", 55 becomes
            // waitinglistid.
            Integer pendingBookingId = null;
            String pendingBookingType = null;
            while (data.hasNext()) {
                switch (data.nextName()) {
                    case "id":
                        groupActivity.setId(data.nextInt());
                        break;
                    case "businessunit":
                        groupActivity.setBusinessUnit(new BusinessUnit()
                                .parse(data));
                        break;
                    case "start":
                        // The start object nests a timepoint that carries the date and time
                        // strings and the timestamp.
                        data.beginObject();
                        while (data.hasNext()) {
                            switch (data.nextName()) {
                                case "timepoint":
                                    data.beginObject();
                                    while (data.hasNext()) {
                                        switch (data.nextName()) {
                                            case "date":
                                                groupActivity
                                                        .setDate(data.nextString());
                                                break;
                                            case "time":
                                                groupActivity
                                                        .setTime(data.nextString());
                                                break;
                                            case "timestamp":
                                                groupActivity
                                                        .setStartTime(data.nextLong() * 1000);
                                                break;
                                            default:
                                                data.skipValue();
                                                break;
                                        }
                                    }
                                    data.endObject();
                                    break;
                                default:
                                    data.skipValue();
                                    break;
                            }
                        }
                        data.endObject();
                        break;
                    case "end":
                        data.beginObject();
                        // stops reading the end object after its first timepoint
                        endLoop:
                        while (data.hasNext()) {
                            switch (data.nextName()) {
                                case "timepoint":
                                    data.beginObject();
                                    while (data.hasNext()) {
                                        switch (data.nextName()) {
                                            case "timestamp":
                                                groupActivity
                                                        .setEndTime(data.nextLong() * 1000);
                                                break;
                                            default:
                                                data.skipValue();
                                                break;
                                        }
                                    }
                                    data.endObject();
                                    break endLoop;
                                default:
                                    data.skipValue();
                                    break;
                            }
                        }
                        data.endObject();
                        break;
                    // The display name comes from the product, not from the activity itself.
                    case "product":
                        data.beginObject();
                        while (data.hasNext()) {
                            switch (data.nextName()) {
                                case "id":
                                    groupActivity.setProductId(data.nextInt());
                                    break;
                                case "name":
                                    groupActivity.setName(data.nextString());
                                    break;
                                default:
                                    data.skipValue();
                                    break;
                            }
                        }
                        data.endObject();
                        break;
                    case "resources":
                        // All resources are read first and then split: employees become the
                        // comma-joined personResource and the personResourceIds, and all others
                        // become the comma-joined roomResource.
                        List<Resource> resources = new ArrayList<>();
                        data.beginArray();
                        while (data.hasNext()) {
                            resources.add(new Resource().parse(data));
                        }
                        List<Resource> employees = new ArrayList<>();
                        List<Resource> others = new ArrayList<>();
                        for (Resource resource : resources) {
                            if (resource.isEmployee()) {
                                employees.add(resource);
                            } else {
                                others.add(resource);
                            }
                        }

                        groupActivity.setPersonResource(Utils.join(employees, ","));
                        groupActivity.setPersonResourceIds(Utils.getIds(employees));
                        groupActivity.setRoomResource(Utils.join(others, ","));
                        // The loop above consumed every element, so the reader now sits at
                        // END_ARRAY.
                        data.endArray();
                        break;
                    case "bookableslots":
                        groupActivity.setBookable(data.nextInt());
                        break;
                    case "freeslots":
                        groupActivity.setFree(data.nextInt());
                        break;
                    case "totalslots":
                        groupActivity.setTotal(data.nextInt());
                        break;
                    case "slotsreservedfordropin":
                        groupActivity.setReservedForDropin(data.nextInt());
                        break;
                    case "cancelled":
                        groupActivity.setCancelled(data.nextBoolean());
                        break;
                    case "externalmessage":
                        // nextString cannot consume a JSON null, so null is peeked for and
                        // consumed with nextNull.
                        if (data.peek() == JsonToken.NULL) {
                            groupActivity.setExternalMessage(null);
                            data.nextNull();
                        } else {
                            groupActivity.setExternalMessage(data.nextString());
                        }
                        break;
                    case "activity":
                        // In the nested activity object, the business unit and slot counts fill in
                        // only what the top-level keys left null. A bookingid found here always
                        // sets the booking id.
                        data.beginObject();
                        while (data.hasNext()) {
                            String nextName = data.nextName();
                            if (nextName.equals("businessunit") &&
                                    groupActivity.getBusinessUnit() == null) {
                                groupActivity.setBusinessUnit(new BusinessUnit()
                                        .parse(data));
                            } else if (nextName.equals("bookableslots") &&
                                    groupActivity.bookable == null) {
                                groupActivity.setBookable(data.nextInt());
                            } else if (nextName.equals("totalslots") &&
                                    groupActivity.total == null) {
                                groupActivity.setTotal(data.nextInt());
                            } else if (nextName.equals("bookingid")) {
                                groupActivity.setBookingId(data.nextInt());
                            } else {
                                data.skipValue();
                            }
                        }
                        data.endObject();
                        break;
                    case "waitinglistsize":
                        groupActivity.setWaitinglistSize(data.nextInt());
                        break;
                    case "waitinglistposition":
                        groupActivity.setWaitinglistposition(data.nextString());
                        break;
                    case "bookingid":
                        // The id is kept as pending in case the type has not been seen yet; if the
                        // type is already known, the id is routed now.
                        pendingBookingId = data.nextInt();
                        if (pendingBookingType != null) {
                            if ("ordinary".equals(pendingBookingType)) {
                                groupActivity.setBookingId(pendingBookingId);
                            } else {
                                groupActivity.setWaitinglistid(pendingBookingId);
                            }
                        }
                        break;
                    case "activityid":
                        // When activityid differs from the id read so far, that earlier id is a
                        // booking id: it becomes pending (or is routed at once if the type is
                        // known), and id is replaced so book() targets the activity. For example,
                        // id 900 then activityid 42 gives id 42, and 900 becomes the booking id
                        // once the type is "ordinary". This works only when id is read before
                        // activityid; otherwise a later id key replaces the activity id.
                        Integer newId = data.nextInt();
                        if (!newId.equals(groupActivity.getId())) {
                            pendingBookingId = groupActivity.getId();
                        }
                        if (pendingBookingType != null) {
                            if ("ordinary".equals(pendingBookingType)) {
                                groupActivity.setBookingId(groupActivity.getId());
                            } else {
                                groupActivity.setWaitinglistid(groupActivity.getId());
                            }
                        }
                        groupActivity.setId(newId);
                        break;
                    case "bookingtype":
                        // The keys bookingtype and type are handled identically, and any value
                        // other than "ordinary" is treated as a waiting-list entry.
                        pendingBookingType = data.nextString();
                        if (pendingBookingId != null) {
                            if ("ordinary".equals(pendingBookingType)) {
                                groupActivity.setBookingId(pendingBookingId);
                            } else {
                                groupActivity.setWaitinglistid(pendingBookingId);
                            }
                        }
                        break;
                    case "type":
                        pendingBookingType = data.nextString();
                        if (pendingBookingId != null) {
                            if ("ordinary".equals(pendingBookingType)) {
                                groupActivity.setBookingId(pendingBookingId);
                            } else {
                                groupActivity.setWaitinglistid(pendingBookingId);
                            }
                        }
                        break;
                    default:
                        data.skipValue();
                }
            }
            data.endObject();
        } catch (IOException e) {
            // Any partially filled object is discarded on a read failure.
            groupActivity = null;
        }
        return groupActivity;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public Long getStartTime() {
        return startTime;
    }

    void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Requires setTimeFormat to have run and startTime to be set; unboxing a null startTime
     * throws.
     */
    public String getLocalizedStartTimeString() {
        Date date = new Date(startTime);
        return timeFormat.format(date);
    }

    /**
     * The millisecond difference is truncated to whole minutes: 09:00 to 09:45 is 2,700,000 ms,
     * which gives 45, and 90,000 ms gives 1.
     */
    public int getLengthInMinutes() {
        Duration duration = new Duration(endTime - startTime);

        return duration.toStandardMinutes().getMinutes();
    }

    public String getLocalizedDateTimeString() {
        Date date = new Date(startTime);
        return dateTimeFormat.format(date);
    }

    void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getProductId() {
        return productId;
    }

    public void setProductId(Integer productId) {
        this.productId = productId;
    }

    void setDate(String date) {
        this.date = date;
    }

    void setTime(String time) {
        this.time = time;
    }

    void setPersonResource(String personResource) {
        this.personResource = personResource;
    }

    public List<Integer> getPersonResourceIds() {
        return personResourceIds;
    }

    public void setPersonResourceIds(List<Integer> personResourceIds) {
        this.personResourceIds = personResourceIds;
    }

    public String getRoomResource() {
        return roomResource;
    }

    void setRoomResource(String roomResource) {
        this.roomResource = roomResource;
    }

    /**
     * The parameter is a primitive int, so once it is set the field can no longer be null.
     */
    void setBookable(int bookable) {
        this.bookable = bookable;
    }

    public void setFree(int free) {
        this.free = free;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setReservedForDropin(int reservedForDropin) {
        this.reservedForDropin = reservedForDropin;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Used only by cancel, to address the ordinary booking.
     */
    private Integer getBookingId() {
        return bookingid;
    }

    public void setBookingId(Integer bookingid) {
        this.bookingid = bookingid;
    }

    private void setWaitinglistposition(String waitinglistposition) {
        this.waitinglistposition = waitinglistposition;
    }

    private Integer getWaitinglistid() {
        return waitinglistid;
    }

    private void setWaitinglistid(Integer waitinglistid) {
        this.waitinglistid = waitinglistid;
    }

    private void setWaitinglistSize(int waitinglistSize) {
        this.waitinglistSize = waitinglistSize;
    }

    public String getExternalMessage() {
        return externalMessage;
    }

    void setExternalMessage(String externalMessage) {
        this.externalMessage = externalMessage;
    }

    /**
     * Builds "date time     bookable" on one line and "name, personResource" on the next. When
     * personResource is empty, the trailing ", " is cut, so "Yoga, " becomes "Yoga".
     */
    @Override
    public String toString() {
        String ret = "";
        ret += date + " " + time;
        ret += "     " + bookable;
        ret += "\n";
        ret += name + ", " + personResource;
        ret = ret.endsWith(", ") ? ret.substring(0, ret.length() - 2) : ret;
        return ret;
    }

    /**
     * Fetches one activity by id, adding includebooking when user details are present so the
     * response carries the user's booking fields. Read failures become
     * NoConnectionToServerException, and the parser is closed in every case.
     */
    public static GroupActivity load(String apiUrl, Integer activityId,
                                     Context context) throws NoConnectionToServerException {
        String url = String.format("%s/api/ver2/activities/%s.json?businessunitids=1", apiUrl, activityId);
        if (!BaseActivity.userDetailsEmpty()) {
            url += "&includebooking=true";
        }

        JSONParser2 parser = new JSONParser2(url, context);
        GroupActivity groupActivity;

        try {
            parser.getData().beginObject();
            // The wrapping key is skipped without being checked, which leaves the reader at the
            // activity object that getObject parses.
            parser.getData().nextName();
            groupActivity = parser.getObject(GroupActivity.class);
        } catch (IOException e) {
            throw new NoConnectionToServerException();
        } finally {
            parser.close();
        }
        return groupActivity;
    }

    /**
     * When showMyBookings is true, the user's bookings are loaded and both propertyValues and date
     * are ignored. A null Boolean would throw when unboxed.
     */
    public static List<GroupActivity> load(String apiUrl,
                                           List<Integer> propertyValues, Date date, Boolean showMyBookings,
                                           Context context) throws NoConnectionToServerException {
        return showMyBookings ? loadMy(apiUrl, context) : load(apiUrl,
                propertyValues, date, context);
    }

    private static List<GroupActivity> load(String apiUrl,
                                            List<Integer> propertyIntegers, Date date, Context context)
            throws NoConnectionToServerException {
        // Both bounds are formatted from the same Date, so the request covers one calendar day.
        String startDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
        String endDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);

        String url = String.format(urlLoadList, apiUrl, startDate, endDate);
        // An empty list adds no businessunitids filter, so the server is not asked to narrow by
        // business unit.
        if (propertyIntegers.size() > 0) {
            url += "&businessunitids=" + Utils.join(propertyIntegers, ",");
        }

        if (!BaseActivity.userDetailsEmpty()) {
            url += "&includebooking=true";
        }

        JSONParser2 parser = new JSONParser2(url, context);

        List<GroupActivity> ret;
        try {
            JsonReader data = parser.getData();
            data.beginObject();
            // If the first key is not "activities", the method returns null rather than an empty
            // list; the finally block still closes the parser.
            if (!data.nextName().equals("activities")) {
                return null;
            }

            // Keys inside "activities" are skipped until "activity" is found. If it is missing,
            // hasNext is false and the empty list below is returned.
            data.beginObject();
            while (data.hasNext()) {
                if (!data.nextName().equals("activity")) {
                    data.skipValue();
                } else {
                    break;
                }
            }

            ret = new ArrayList<>();

            if (data.hasNext()) {
                // The elements are parsed by the parser, then entries without any resource are
                // dropped before sorting by start and end time.
                ret = parser.getList(GroupActivity.class);

                removeBroken(ret);

                Collections.sort(ret);
            }
            data.endObject();
            parser.close();
        } catch (IOException e) {
            throw new NoConnectionToServerException();
        } finally {
            parser.close();
        }
        return ret;
    }

    /**
     * Removes entries in place through the iterator, which avoids a
     * ConcurrentModificationException. An entry goes when both its person and room resource
     * strings count as empty to Utils.isEmpty.
     */
    private static void removeBroken(List<GroupActivity> groupActivities) {
        for (Iterator<GroupActivity> iterator = groupActivities.iterator(); iterator
                .hasNext(); ) {
            GroupActivity item = iterator.next();
            if (Utils.isEmpty(item.getPersonResource())
                    && Utils.isEmpty(item.getRoomResource())) {
                iterator.remove();
            }
        }
    }


    /**
     * Makes two requests, one for ordinary bookings and one for waiting-list entries, both ending
     * 365 days from today. It merges them into one list sorted by start time.
     */
    public static List<GroupActivity> loadMy(String apiUrl, Context context)
            throws NoConnectionToServerException {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 365);

        String type = "ordinary";
        String endDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.getTime());

        String url = String.format(urlLoadMy, apiUrl, type, endDate);
        JSONParser2 parser = new JSONParser2(url, context);

        List<GroupActivity> activities;
        try {
            JsonReader data = parser.getData();
            data.beginObject();
            data.nextName();
            activities = new ArrayList<>();

            // A string value in place of an object means there are no bookings, so the list stays
            // empty.
            if (data.peek() == JsonToken.STRING) {
                activities = new ArrayList<>();
            } else {
                data.beginObject();
                while (data.hasNext()) {
                    if (data.nextName().equals("activitybooking")) {
                        break;
                    } else {
                        data.skipValue();
                    }
                }
                if (data.hasNext()) {
                    activities = parser.getList(GroupActivity.class);
                }
                data.endObject();
            }

            // The first response is fully read and closed before the second request replaces the
            // parser variable.
            data.close();

            type = "waitinglist";
            // This recomputes the same end date from the unchanged calendar.
            endDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.getTime());
            url = String.format(urlLoadMy, apiUrl, type, endDate);

            // from here on only the waiting list parser is closed in finally
            parser = new JSONParser2(url, context);

            data = parser.getData();
            data.beginObject();
            data.nextName();

            // Waiting-list entries are read only when the value is an object; anything else adds
            // nothing.
            if (data.peek() == JsonToken.BEGIN_OBJECT) {
                data.beginObject();
                while (data.hasNext()) {
                    if (data.nextName().equals("activitybooking")) {
                        break;
                    } else {
                        data.skipValue();
                    }
                }
                if (data.hasNext()) {
                    activities.addAll(parser.getList(GroupActivity.class));
                }
            }
            data.close();

            // Sorting the merged list interleaves queue entries with bookings by start time.
            Collections.sort(activities);

            return activities;
        } catch (IOException e) {
            throw new NoConnectionToServerException();
        } finally {
            parser.close();
        }
    }

    /**
     * Posts an ordinary booking for this activity's id and returns callApi's result: null on
     * success, otherwise a message.
     */
    public String book(Context context) {
        return callApi("%s/api/ver2/activitybookings.json?apichannel=1&type=ordinary&activityid=%s", HttpMethod.POST, this.getId(), context);
    }

    /**
     * Same as book, but the entry joins the waiting list.
     */
    public String bookQueue(Context context) {
        return callApi("%s/api/ver2/activitybookings.json?apichannel=1&type=waitinglist&activityid=%s", HttpMethod.POST, this.getId(), context);
    }

    /**
     * The DELETE targets the booking id that parse stored, not the activity id.
     */
    public String cancel(Context context) {
        return callApi("%s/api/ver2/activitybookings/%s.json?apichannel=1&type=ordinary", HttpMethod.DELETE, this.getBookingId(), context);
    }

    /**
     * The DELETE targets the waiting-list entry's booking id.
     */
    public String cancelQueue(Context context) {
        return callApi("%s/api/ver2/activitybookings/%s.json?apichannel=1&type=waitinglist", HttpMethod.DELETE, this.getWaitinglistid(), context);
    }

    /**
     * Fills the URL with the API base and id and sends the request with the given method. It
     * returns null on success. On failure it reads the first error code, maps it to
     * GroupActivityErrorCodes, and returns that localized string. Connection failures return the
     * serverError string.
     */
    private String callApi(String url, HttpMethod method, Integer id, Context context) {
        String errorMessage = null;
        try {
            String ret;
            String url2 = String.format(url, BaseActivity.getApiUrl(),
                    id);

            JSONParser2 parser = new JSONParser2(url2, method, context);

            parser.getData();
            ret = "";

            if (!parser.isOk()) {
                errorMessage = null;

                // ERROR1000 is the fallback when the code read below has no matching constant.
                GroupActivityErrorCodes answer = GroupActivityErrorCodes.ERROR1000;
                try {
                    JsonReader data = parser.getData();
                    // The expected error body is an object whose first value is an array of
                    // objects. The first value of the first error object is the numeric code, so
                    // only the first error is reported.
                    data.beginObject();
                    data.nextName();
                    data.beginArray();
                    data.beginObject();
                    data.nextName();
                    ret += data.nextInt();
                } catch (IOException e) {
                    // This rethrow is caught by the outer handler, so an unreadable error body
                    // also produces the serverError message.
                    throw new NoConnectionToServerException();
                }

                try {
                    // For code 5 this looks up ERROR5. valueOf throws IllegalArgumentException for
                    // unknown names, which leaves the ERROR1000 default.
                    answer = GroupActivityErrorCodes.valueOf("ERROR" + ret);
                } catch (IllegalArgumentException ignored) {
                }
                errorMessage = context.getString(answer.getResourceId());
            }
        } catch (NoConnectionToServerException e) {
            errorMessage = context.getString(R.string.serverError);
        }
        return errorMessage;
    }

    /**
     * Returns the number to display, following the same branches as getSlotsOrQueueInfoText, or
     * null when nothing applies. For an unbooked activity with no bookable slots: when full with a
     * waiting list, it shows the user's queue position if queued, otherwise the queue size; when
     * drop-in only, it shows the free slots. Otherwise it shows the bookable or total count,
     * depending on BaseActivity's settings. For example, bookable 0, waitinglistSize 3, not queued
     * and available slots shown gives "3".
     */
    public String getSlotsOrQueueInfoAvailable() {
        String ret = null;
        if (!isBooked() && bookable <= 0) {
            if (bookable == 0 && usesWaitingList()) {
                if (isQueued()) {
                    ret = waitinglistposition;
                } else if (BaseActivity.showTotalSlots() || BaseActivity.showAvailableSlots())
                    ret = waitinglistSize + "";
            } else if (isDropinOnly() && (BaseActivity.showAvailableSlots() || BaseActivity.showTotalSlots())) {
                ret = free + "";

            }
        } else if (BaseActivity.showAvailableSlots()) {
            ret = bookable + "";
        } else if (BaseActivity.showTotalSlots()) {
            ret = total + "";
        }

        return ret;
    }


    /**
     * Returns the lowercase label that goes with the number above. The singular "available_s" form
     * is used when exactly one slot is bookable.
     */
    public String getSlotsOrQueueInfoText(Context context) {
        String ret = null;
        if (!isBooked() && bookable <= 0) {
            if (bookable == 0 && usesWaitingList()) {
                if (isQueued()) {
                    ret = context.getString(R.string.queueNumber).toLowerCase(Locale.getDefault());
                } else if (BaseActivity.showTotalSlots() || BaseActivity.showAvailableSlots())
                    ret = context.getString(R.string.inQueue).toLowerCase(Locale.getDefault());
            } else if (isDropinOnly()) {
                ret = context.getString(R.string.dropIn).toLowerCase(Locale.getDefault());
            }
        } else if (BaseActivity.showAvailableSlots()) {
            if (bookable == 1)
                ret = context.getString(R.string.available_s).toLowerCase(Locale.getDefault());
            else
                ret = context.getString(R.string.available).toLowerCase(Locale.getDefault());
        } else if (BaseActivity.showTotalSlots()) {
            ret = context.getString(R.string.total).toLowerCase(Locale.getDefault());
        }

        return ret;
    }

    /**
     * Booked means Utils.notEmpty accepts the booking id that parse stored.
     */
    public boolean isBooked() {
        return Utils.notEmpty(bookingid);
    }

    public boolean isBookable() {
        return bookable > 0;
    }

    /**
     * Queued means a waiting-list booking id was parsed.
     */
    public boolean isQueued() {
        return Utils.notEmpty(waitinglistid);
    }

    /**
     * This is true only when the response carried waitinglistsize, since the field otherwise keeps
     * its -1.
     */
    public boolean usesWaitingList() {
        return waitinglistSize > -1;
    }

    /**
     * The start time must be set; unboxing null throws.
     */
    public boolean isOld() {
        return getStartTime() < (new Date()).getTime();
    }

    public String getPersonResource() {
        return personResource;
    }

    /**
     * Both startTime and endTime must be non-null; an equal start falls through to comparing end
     * times.
     */
    @Override
    public int compareTo(GroupActivity another) {
        if (this.startTime.equals(another.startTime)) {
            return this.endTime.compareTo(another.endTime);
        }

        return this.startTime.compareTo(another.startTime);
    }

    /**
     * Equality is by id alone; a null id on this object throws NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof GroupActivity) {
            return getId().equals(((GroupActivity) o).getId());
        } else
            return false;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * This is true when every slot is reserved for drop-in and the user holds neither a booking
     * nor a queue entry. For example, total 10 with reservedForDropin 10 gives true, and a null
     * reservedForDropin gives false.
     */
    public boolean isDropinOnly() {
        return total > 0 && total.equals(reservedForDropin) && !isBooked() && !isQueued();
    }
}
