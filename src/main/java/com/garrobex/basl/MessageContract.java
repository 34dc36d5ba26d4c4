package com.garrobex.basl;

import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.OpenableColumns;

/**
 * Contract for accessing the contents of the Message provider.
 */
final class MessageContract {
    /**
     * The authority for the Message provider
     */
    static final String AUTHORITY = "com.garrobex.message.provider";

    // Cannot be instantiated
    private MessageContract() {}

    // This class cannot be instantiated
    static final class Message implements OpenableColumns, EntityColumns,
            MessageColumns, SyncColumns {

        /**
         * This utility class cannot be instantiated
         */
        private Message() {
        }

        /**
         * The suffix for the Uri for a Message
         */
        static final String URI_SUFFIX = "message";

        /**
         * The content:// style URL for this table
         */
        static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/" + URI_SUFFIX);

        /**
         * Message state bits, read from the {@link MessageColumns#STATE} field of a message.
         * <p>
         * For example, to check if a given message has complete contents, test
         * {@code (state & Message.State.LOADED_STATE_COMPLETE) != 0}
         */
        static final class State implements BaseState {

            /**
             * Message flag: Only part of the message has been loaded.
             *
             * @see #LOADED_STATE_COMPLETE
             */
            static final long LOADED_STATE_PARTIAL = 0x0000800000000000L;

            /**
             * Message flag: Loading of the message has been completed.
             *
             * @see #LOADED_STATE_PARTIAL
             */
            static final long LOADED_STATE_COMPLETE = 0x0001000000000000L;

            /**
             * Message flag: quoted text is not included.
             */
            @Deprecated static final long FLAG_NOT_INCLUDE_QUOTED_TEXT = 1L << 33;
        }
    }

    /**
     * Defines common fields for Message objects.
     *
     * @see Message
     */
    protected interface MessageColumns extends BaseColumns, BaseMessageColumns {
        /**
         * The timestamp in milliseconds for the time the message was sent or received
         */
        String TIMESTAMP = "timestamp";

        /**
         * State bits associated with the message.
         *
         * @see Message.State
         */
        String STATE = "state";
    }

    /**
     * Base columns shared by message tables.
     */
    interface BaseMessageColumns {
    }

    /**
     * Columns shared by entities.
     */
    protected interface EntityColumns {
    }

    /**
     * Base sync related columns.
     */
    protected interface BaseSyncColumns {
    }

    /**
     * Sync related columns.
     */
    protected interface SyncColumns extends BaseSyncColumns {
    }

    /**
     * Base state bits.
     */
    protected interface BaseState {
        /**
         * The message was sent.
         */
        long SENT = 0x00000010L;
    }

    /**
     * This table is used to interact with the MessageBody data.
     */
    static class MessageBody
            implements OpenableColumns, EntityColumns, MessageBodyColumns {

        /**
         * The suffix for the Uri for a MessageBody
         */
        static final String URI_SUFFIX = "messagebody";

        /**
         * The content:// style URL for this table
         */
        static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/" + URI_SUFFIX);

        /**
         * The various types of message bodies.
         * <ul>
         * <li>HTML: Text in HTML format.</li>
         * <li>TEXT: Text in plain format.</li>
         * </ul>
         */
        static final class Type {

            /**
             * Text in plain format.
             */
            static final int TEXT = 1;

            /**
             * Text in HTML format.
             */
            static final int HTML = 0;
        }
    }

    /**
     * Defines common fields for MessageBody objects.
     * @see MessageBody
     */
    interface MessageBodyColumns extends BaseColumns, BaseMessageColumns, SyncColumns {
        /**
         * The id of the message this body belongs to.
         */
        String MESSAGE_ID = "message_id";

        /**
         * The type of message body.
         *
         * @see MessageBody.Type
         */
        String TYPE = "type";

        /**
         * The URI of the message body.
         */
        String MESSAGE_BODY_URI = "message_body_uri";

        /**
         * The data stored in this message body.
         */
        @Deprecated
        String DATA = "data";
    }
}
