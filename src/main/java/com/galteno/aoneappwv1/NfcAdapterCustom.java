/*
 * Reads the id of an NFC tag that reaches the hosting activity and keeps it as a hex string. The
 * constructor gets the default adapter and, when NFC is on, builds a pending intent back to the
 * same activity and reads any tag in the launching intent. The activity must forward its onResume,
 * onPause and onNewIntent calls here, so dispatch is on only while it is in the foreground and
 * each tag intent reaches the inner card holder, whose id getNfcCardId returns.
 */
package com.galteno.aoneappwv1;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

public class NfcAdapterCustom{
    private Context mContext;
    private NfcAdapter mNfcAdapter;
    private PendingIntent mNfcPendingIntent;
    private NfcCard nfcCard;

    /**
     * The context must be an Activity, because it is cast to one whenever dispatch is set up or
     * torn down.
     */
    public NfcAdapterCustom(Context mContext) {
        this.mContext = mContext;
        this.nfcCard = new NfcCard();

        // If the device has NFC and it is on now, dispatch is set up here; else onResume sets it up
        // once NFC is on.
        if (checkNfcAvailable() && checkNfcEnabled()) {
            pendingIntent();
            onNewIntent(((Activity) mContext).getIntent());
        }
    }

    private void pendingIntent() {
        // FLAG_ACTIVITY_SINGLE_TOP makes a tag sent to the running activity arrive through
        // onNewIntent instead of starting a new instance.
        Intent intent = new Intent(mContext, mContext.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_MUTABLE lets the system add the tag extras to this intent when it fires.
        mNfcPendingIntent = PendingIntent.getActivity(this.mContext, 0, intent, PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Stores the adapter as a side effect, so it must run before checkNfcEnabled, which
     * dereferences it.
     */
    private boolean checkNfcAvailable() {
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this.mContext);
        System.out.println("checkNfcAvailable");
        return mNfcAdapter != null;
    }
    private boolean checkNfcEnabled() {
        return mNfcAdapter.isEnabled();
    }

    public String getNfcCardId() {
        return this.nfcCard.toString();
    }

    public void onResume() {
        if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
            if (mNfcPendingIntent == null) {
                pendingIntent();
            }
            // Null filters and tech lists send every discovered tag to this activity while it is
            // in the foreground.
            mNfcAdapter.enableForegroundDispatch((Activity) mContext, mNfcPendingIntent, null, null);
        } else {
            mNfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
        }
    }

    public void onPause() {
        if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
            mNfcAdapter.disableForegroundDispatch((Activity) mContext);
        } else {
            mNfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
        }
    }

    public void onNewIntent(Intent intent) {
        setupNfcCardIdFromCard(intent);
    }

    private void setupNfcCardIdFromCard(Intent intent) {
        String action = intent.getAction();
        // Any other action, or an intent with none, leaves the previous card id untouched.
        if (action != null) {
            if (action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
                System.out.println("ACTION_NDEF_DISCOVERED : xxx");
                nfcCard.setNfcTag(intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
            } else if (action.equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
                System.out.println("ACTION_TECH_DISCOVERED : xxx");
                nfcCard.setNfcTag(intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
            } else if (action.equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
                System.out.println("ACTION_TAG_DISCOVERED : xxx");
                nfcCard.setNfcTag(intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
            }
        }
    }

    private class NfcCard  {
        /**
         * Empty until a tag is read, so getNfcCardId returns an empty string before then.
         */
        private String cardId = "";
        private Tag mNfcTag;

        public String getCardId() {
            return cardId;
        }

        public Tag getNfcTag() {
            return mNfcTag;
        }

        public void setNfcTag(Tag mNfcTag) {
            this.mNfcTag = mNfcTag;
            this.parseCardId();
        }

        // Builds the card id as the concatenated hex digits of the tag id bytes
        private void parseCardId() {
            StringBuilder cardIdBuilder = new StringBuilder();
            byte[] tagId = nfcCard.getNfcTag().getId();
            for (byte aTagId : tagId) {
                // Masking with 0xff turns a negative byte into 0..255; single digits are not zero
                // padded, so bytes {0x04, (byte)0xA1, 0x0F} give "4a1f" once the spaces are
                // removed.
                cardIdBuilder.append(Integer.toHexString(0xff & aTagId)).append(" ");
            }
            this.cardId = String.valueOf(cardIdBuilder).replace(" ", "");
        }

        @Override
        public String toString() {
            return cardId;

        }
    }
}
