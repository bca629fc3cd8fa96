package com.ibm.rmi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Packing of partner versions and the rules read from them.
 */
public class PartnerVersionUtilTest
{
    @Test
    public void packedVersionUnpacks()
    {
        // (short) 0x8001 is -32767. Its top bit is set, so this catches a minor that sign-extends
        // into the major.
        int packed = PartnerVersionUtil.pack((short) 2, (short) 0x8001);
        assertEquals(2, PartnerVersionUtil.unpackMajor(packed));
        assertEquals((short) 0x8001, PartnerVersionUtil.unpackMinor(packed));
    }

    @Test
    public void rulesFollowTheExtendedBits()
    {
        short all = PartnerVersionUtil.EXTENDED;
        assertTrue(PartnerVersionUtil.requestContextsAreCached((short) 2, (short) 0, all));
        assertFalse(PartnerVersionUtil.requestContextsAreCached((short) 1, (short) 0, all));
        assertFalse(PartnerVersionUtil.requestContextsAreCached((short) 2, (short) 0, (short) 0));
        // A partner with -1 everywhere (all bits set) gets none of these rules.
        assertFalse(PartnerVersionUtil.requestContextsAreCached((short) -1, (short) -1, (short) -1));
        assertTrue(PartnerVersionUtil.hasCompleteHeaderInFirstFragment(all));
        assertFalse(PartnerVersionUtil.hasCompleteHeaderInFirstFragment((short) -1));
        assertTrue(PartnerVersionUtil.useSameConnectionForCallbacks(all));
        assertFalse(PartnerVersionUtil.useSameConnectionForCallbacks(PartnerVersionUtil.REQUEST_CONTEXTS_CACHED));
        assertTrue(PartnerVersionUtil.useOldRepID(PartnerVersionUtil.getORB11(), (short) 0));
        assertFalse(PartnerVersionUtil.useOldRepID((short) 2, (short) 0));
        assertFalse(PartnerVersionUtil.useOldRepID((short) -1, (short) -1));
    }
}
