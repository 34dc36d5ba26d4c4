package com.garrobex.ddt.telemetry;

import android.os.SystemClock;

import com.garrobex.ddt.telemetry.exceptions.EventValidationException;
import com.garrobex.ddt.uapi.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The base class for timed event builders.
 */
public abstract class TimedEventBuilder extends EventBuilder
{
    public static final String EVENT_START_ATTR = "eventStart";
    public static final String EVENT_END_ATTR = "eventEnd";
    public static final String EVENT_DURATION_ATTR = "eventDuration";

    /** Start of the action */
    protected long mStartTime = -1;

    /** End of the action */
    protected long mEndTime = -1;

    /** Time that last interval started */
    protected long mIntermediateStartTime = -1;

    /** Total elapsed  time */
    protected long mElapsedTime = 0;

    /** State recorder */
    protected boolean mStopped = true;

    /**
     * Constructs an instance of TimedEvent
     * @param eventType The event type
     * @param clientInfo Information about the calling application
     */
    protected TimedEventBuilder( TelemetryConstants.EventType eventType, ClientInfo clientInfo )
    {
        super( eventType, clientInfo );
    }


    /**
     * Set start of event
     * @return Instance of {@link TimedEventBuilder}
     */
    public final TimedEventBuilder startTiming()
    {
        // Only time if not started before or has stopped, which effectively continues the action
        if( !mStopped )
        {
            // Starting while already running leaves the open interval untouched.
            return this;
        }

        // -1 means timing never started. The first start is kept for the start attribute; later
        // starts only open a new interval.
        if( mStartTime == -1 )
        {
            mStartTime = SystemClock.elapsedRealtime();
        }
        else
        {
            mIntermediateStartTime = SystemClock.elapsedRealtime();
        }

        mStopped = false;

        return this;
    }

    /**
     * This function is used to stop measuring the duration of the event. It also calculates the new
     * duration for this event so far and adds it to the total event duration.
     * @return Instance of {@link TimedEventBuilder}
     */
    public final TimedEventBuilder stopTiming()
    {
        // Nothing to do if timing is not running
        if( mStopped )
        {
            return this;
        }

        // Time current and add to elapsed time as we break and perform action
        mEndTime = SystemClock.elapsedRealtime();

        // Adds the interval just closed to the total. Example: start at 1000, stop at 1500, start
        // at 2000, stop at 2300 gives a duration of 800, while start and end are 1000 and 2300.
        addElapsedTime();

        mStopped = true;

        return this;
    }

    /**
     * Build the event
     * @return An instance of {@link TimedEventBuilder}
     * @throws EventValidationException
     */
    @Override
    public TimedEventBuilder build() throws EventValidationException
    {
        super.build();

        // if startTiming function was not called, this value will be -1 and the following block
        // will be skipped entirely
        if( mStartTime != -1 )
        {
            // An interval still running at build time is closed here, so its time is counted in
            // the duration.
            if( !mStopped )
            {
                // If stopTiming has not been called, then end the event here and update elapsed time.
                mEndTime = SystemClock.elapsedRealtime();
                addElapsedTime();
            }

            mEvent.setAttribute(EVENT_START_ATTR, mStartTime );
            mEvent.setAttribute( EVENT_END_ATTR, mEndTime );
            mEvent.setAttribute( EVENT_DURATION_ATTR, mElapsedTime );
        }

        Logger.d( "apiDDT", "TimedEventBuilder  - Completed build" );

        return this;
    }

    /**
     * Add the elapsed time so far to the total elapsed time
     */
    private void addElapsedTime()
    {
        // Measure from the last restart if there was one, otherwise from the first start
        if( mIntermediateStartTime != -1 )
        {
            // Times come from elapsedRealtime, so intervals are milliseconds that are not affected
            // by wall clock changes.
            mElapsedTime += mEndTime - mIntermediateStartTime; // time difference in milliseconds
        }
        else if (mStartTime != -1)
        {
            mElapsedTime += mEndTime - mStartTime; // time difference in milliseconds
        }
    }

    /**
     * @see EventBuilder#getReservedAttributes()
     */
    @Override
    public List<String> getReservedAttributes()
    {
        List<String> reservedAttributes = Arrays.asList( EVENT_START_ATTR.toLowerCase(),
                EVENT_END_ATTR.toLowerCase(),
                EVENT_DURATION_ATTR.toLowerCase() );

        List<String> classReservedAttributes = super.getReservedAttributes();
        // A new list is needed because the one from Arrays.asList is fixed size and cannot take
        // the parent's names. This class's names come first.
        List<String> reserved = new ArrayList<>(reservedAttributes.size() + classReservedAttributes.size());
        reserved.addAll(reservedAttributes);
        reserved.addAll(classReservedAttributes);
        Logger.v("apiDDT", "TimedEventBuilder.getReservedAttributes()  - # Total Reserved Attributes=" + reserved.size());
        return reserved;
    }

}
