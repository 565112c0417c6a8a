/*
 * Value holder with a source, a list of entries, a body and a name, put together through the
 * nested Builder and turned into bytes by ProtoEncoder. Annotations on the getters give each field
 * a tag number from 1 to 4.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Payload {

    /**
     * Built from a fresh builder, so its source and body are null, its entries are empty and its
     * name is the builder's default.
     */
    public static final Payload DEFAULT = newBuilder().build();

    public final PayloadSource source;

    public final List<PayloadEntry> entries;

    public final PayloadBody payload;

    public final String name;

    public static final class Builder {
        public PayloadSource source = null;
        /**
         * Setters and addEntry change this one builder and return it for chaining.
         */
        public List<PayloadEntry> entries = new ArrayList<>();
        public PayloadBody payload = null;
        public String name = "";

        public Builder addEntry(PayloadEntry entry) {
            this.entries.add(entry);
            return this;
        }

        public Payload build() {
            // The unmodifiable list wraps a copy of the builder's list, so later addEntry calls on
            // this builder leave the built Payload as it was.
            return new Payload(this.source, Collections.unmodifiableList(new ArrayList<>(this.entries)), this.payload, this.name);
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setPayload(PayloadBody payload) {
            this.payload = payload;
            return this;
        }

        public Builder setSource(PayloadSource source) {
            this.source = source;
            return this;
        }
    }

    /**
     * The constructor keeps the list it is given, so only build guarantees an unmodifiable copy.
     */
    public Payload(PayloadSource source, List<PayloadEntry> entries, PayloadBody payload, String name) {
        this.source = source;
        this.entries = entries;
        this.payload = payload;
        this.name = name;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @ProtoField(tag = 4)
    public String getName() {
        return this.name;
    }

    @ProtoField(tag = 3)
    public PayloadBody getPayload() {
        return this.payload;
    }

    @ProtoField(tag = 2)
    public List<PayloadEntry> getEntries() {
        return this.entries;
    }

    @ProtoField(tag = 1)
    public PayloadSource getSource() {
        return this.source;
    }

    /**
     * Encoding is delegated to ProtoEncoder, with this object as its input.
     */
    public byte[] toByteArray() {
        return ProtoEncoder.encode(this);
    }
}
