/*
 * Feeds an Address to AddressQueryHandler under different numeric kinds and reads the list it
 * replies. The kind is fixed in the constructor, and the message list holds the Address followed
 * by any argument. A successful query replies a one-element list holding the value, while a
 * failure replies a three-element list whose first entry is the exception's simple class name.
 */
package app.geocode;

import static org.junit.Assert.assertEquals;

import android.location.Address;

import app.geocoding.bridge.ProxyApiRegistrarHolder;

import com.baseflow.geocoding.ProxyApiRegistrar;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressQueryHandlerTest {
    /**
     * One registrar holder serves every handler the tests create.
     */
    private final ProxyApiRegistrarHolder holder = new ProxyApiRegistrarHolder(new ProxyApiRegistrar());
    private Address address;

    @Before
    public void setUp() {
        address = new Address(Locale.CHINA);
        address.setLocality("Hangzhou");
        // Two address lines at indexes 0 and 1 make the highest line index 1.
        address.setAddressLine(0, "1 Lake Road");
        address.setAddressLine(1, "Xihu District");
        address.setLatitude(30.25);
    }

    /**
     * accept delivers its reply to a lambda, which cannot assign a local, so the reply goes into a
     * one-element array; reading it right after accept relies on the reply arriving before accept
     * returns.
     */
    private List<?> ask(int kind, Object... message) {
        List<?>[] reply = new List<?>[1];
        new AddressQueryHandler(holder, kind).accept(Arrays.asList(message), value -> reply[0] = (List<?>) value);
        return reply[0];
    }

    @Test
    public void eachKindRepliesItsProperty() {
        assertEquals(Collections.singletonList("Hangzhou"), ask(8, address));
        assertEquals(Collections.singletonList("Xihu District"), ask(0, address, 1L));
        assertEquals(Collections.singletonList(1L), ask(10, address));
        assertEquals(Collections.singletonList(30.25), ask(6, address));
    }

    @Test
    public void failuresAreEncodedAndOtherKindsAskForLatitude() {
        // Kind 9 fails with IllegalStateException, encoded as three entries, and kind 19 replies a
        // one-element list holding true.
        List<?> error = ask(9, address);
        assertEquals(3, error.size());
        assertEquals("IllegalStateException", error.get(0));
        assertEquals(Collections.singletonList(true), ask(19, address));
    }
}
