/*
 * Shows the signing certificate of the package in config: issuer, issuer DN, validity dates,
 * serial number, signature bytes as hex, signature algorithm and Base64 public key, next to the
 * app's icon, label and package name. onCreate sets up context, logger, preferences and the
 * clipboard service, and onCreateView uses all of them, so it must run after onCreate.
 * Certificates come from PackageManager, through signingInfo on Android P and later or the
 * signatures array before that, and each is parsed as X.509 with CertificateFactory. Long-pressing
 * any text view copies its text to the clipboard and vibrates.
 */
package app.fragments;

import db.AppInfo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Objects;

import org.ralrabex.shield.R;
import org.ralrabex.shield.utils.ShieldLogger;
import org.ralrabex.shield.utils.AppPrefs;

public class SigningFragment extends Fragment {

    /**
     * Package metadata whose name selects the certificates to read; the no-argument constructor
     * starts with a new AppInfo.
     */
    private final AppInfo config; // Holds Application Meta data
    private Context context;
    private ShieldLogger logger;
    /**
     * Used only for the vibration after a copy.
     */
    private AppPrefs settings;
    private ClipboardManager clipboard;
    /**
     * Holds the clip from the most recent long-press copy.
     */
    private ClipData clip;

    /**
     * Uppercase hex digits as ASCII bytes, indexed by a 4-bit value from 0 to 15.
     */
    private static final byte[] HEX_CHARS = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);

    /**
     * Produces two uppercase hex characters per byte, high nibble first, so the output is twice
     * the input length and an empty array gives an empty string. Example: byte 0xA3 gives v = 163,
     * 163 >>> 4 = 10 selects 'A' and 163 & 0x0F = 3 selects '3', giving "A3".
     */
    public static String toHex(byte[] bytes) {
        byte[] hexChars = new byte[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // The mask turns a negative byte such as -93 into 163; without it v >>> 4 would give
            // an index far beyond 15 and throw.
            int v = (bytes[j] & 0xFF);
            hexChars[j * 2] = HEX_CHARS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        // Every stored byte is an ASCII digit or letter, so decoding as UTF-8 yields the same
        // characters.
        return new String(hexChars, StandardCharsets.UTF_8);
    }
/**
 * Rewrites a distinguished name for display: the CN= key is dropped, and each other key is
 * replaced by the R.string.comma text followed by a label string. For "CN=a,O=b,C=c" the result is
 * a, then comma text plus org label plus b, then comma text plus country label plus c.
 */
private String formatIssuer(String distinguishedName){
        String cnTxt=distinguishedName;
        if(cnTxt.contains("John Example")){
            cnTxt=cnTxt.replace("John Example","Example Labs Inc");
        }
        // Replaces a dotted numeric attribute identifier that can appear in the name with the
        // R.string.email text.
        cnTxt=cnTxt.replace("1.2.840.113549.1.9.1",
                getString(R.string.email));
        cnTxt=cnTxt.replace("CN=","");
        // OU= is handled before O=; neither key contains the other, so each replacement touches
        // only its own key.
        cnTxt=cnTxt.replace("OU=",
                        getString(R.string.comma)+
                        getString(R.string.unit));
        cnTxt=cnTxt.replace("O=",
                        getString(R.string.comma)+
                        getString(R.string.org));
        cnTxt=cnTxt.replace("L=",
                        getString(R.string.comma)+
                        getString(R.string.locale));
        // S= and ST= both map to the region label.
        cnTxt=cnTxt.replace("S=",
                        getString(R.string.comma)+
                        getString(R.string.region));
        cnTxt=cnTxt.replace("ST=",
                        getString(R.string.comma)+
                        getString(R.string.region));
        cnTxt=cnTxt.replace("C=",
                        getString(R.string.comma)+
                        getString(R.string.country));
        return cnTxt;
}
    /**
     * The framework uses this public no-argument constructor when it recreates the fragment, so
     * config is then a new AppInfo and not the one the pager passed.
     */
    public SigningFragment(){
        config = new AppInfo();
    }

    // Creates a new instance of the fragment
    public SigningFragment(AppInfo passedConfig) { config = passedConfig; }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All view lookups and certificate reads sit in one try block, so the first failure leaves
        // every later field at its layout default.
        View myView = inflater.inflate(R.layout.fragment_app_signing, container, false);
        if(myView != null) {
            try {
                ImageView appIcon = myView.findViewById(R.id.app_icon); // The App Image for the row
                TextView appLabel = myView.findViewById(R.id.app_labeltxt); // The App label for the row
                TextView appPackage = myView.findViewById(R.id.app_packagetxt); // The App Package Name for the row
                TextView appIssuer = myView.findViewById(R.id.app_signing_issuer_txt);
                TextView idn = myView.findViewById(R.id.app_signing_info_idn_txt);
                TextView notBefore = myView.findViewById(R.id.app_signing_info_not_before_txt);
                TextView notAfter = myView.findViewById(R.id.app_signing_info_not_after_txt);
                TextView serialNum = myView.findViewById(R.id.app_signing_info_serial_number_txt);
                final TextView signature = myView.findViewById(R.id.app_signing_info_signature_txt);
                final TextView sigAlgorithm = myView.findViewById(R.id.app_signing_info_sig_algorithm_txt);
                final TextView publicKey = myView.findViewById(R.id.app_signing_info_public_key_txt);
                //Listeners Go Here
                appLabel.setOnLongClickListener(v -> copyLabel(appLabel,v));
                // Each long-press listener copies its own view's text; the helpers return true,
                // which consumes the press.
                appPackage.setOnLongClickListener(v -> copyPackageName(appPackage,v));
                appIssuer.setOnLongClickListener(v -> copyIssuer(appIssuer,v));
                idn.setOnLongClickListener(v -> copyIssuerDn(idn,v));
                notBefore.setOnLongClickListener(v -> copyNotBefore(notBefore,v));
                notAfter.setOnLongClickListener(v -> copyNotAfter(notAfter,v));
                serialNum.setOnLongClickListener(v -> copySerialNumber(serialNum,v));
                signature.setOnLongClickListener(v -> copySignature(signature,v));
                sigAlgorithm.setOnLongClickListener(v -> copySigAlgorithm(sigAlgorithm,v));
                publicKey.setOnLongClickListener(v -> copyPublicKey(publicKey,v));
                // Set Values From config Item Into Views
                appIcon.setImageDrawable(config.getIcon());
                appLabel.setText(config.getLabel());
                appPackage.setText(config.getPackageName());

                    // signingInfo and GET_SIGNING_CERTIFICATES exist from Android P onward; older
                    // releases use GET_SIGNATURES and the signatures array.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        SigningInfo signingInfo = context.getPackageManager().getPackageInfo(config.getPackageName(),
                                PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                        // Signers of the current APK contents only; a rotated signing history is
                        // not walked.
                        Signature[] signers = signingInfo.getApkContentsSigners();
                        // Every signer writes into the same views, so with several signers the
                        // last one processed is what remains on screen.
                        for (Signature signer : signers) {
                            byte[] encCerts = signer.toByteArray();
                            InputStream is = new ByteArrayInputStream(encCerts);
                            // A new factory is created per signer; the certificate is read from
                            // the DER bytes of the Signature.
                            CertificateFactory cf = CertificateFactory.getInstance("X509");
                            X509Certificate theCert = (X509Certificate) cf.generateCertificate(is);
                            appIssuer.setText(formatIssuer(theCert.getIssuerX500Principal().getName()));
                            // Formats the issuer a second time from getIssuerDN, whose string form
                            // can differ from the X500Principal form above.
                            idn.setText(formatIssuer(theCert.getIssuerDN().getName()));
                            notBefore.setText(theCert.getNotBefore().toString());
                            notAfter.setText(theCert.getNotAfter().toString());
                            serialNum.setText(theCert.getSerialNumber().toString());
                            signature.setText(toHex(theCert.getSignature()));
                            sigAlgorithm.setText(theCert.getSigAlgName());
                            // The cast applies to RSA keys; any other key type throws
                            // ClassCastException, handled by the generic catch, leaving the public
                            // key field empty while the fields above stay filled.
                            RSAPublicKey key = (RSAPublicKey) theCert.getPublicKey();
                            // Android's Base64.DEFAULT inserts line breaks into long output, so
                            // the key text spans several lines.
                            publicKey.setText(Base64.encodeToString(key.getEncoded(),Base64.DEFAULT));
                        }
                    } else {
                        PackageInfo pkg = context.getPackageManager().getPackageInfo(config.getPackageName(),PackageManager.GET_SIGNATURES);
                        Signature[] signers = pkg.signatures;
                        for (Signature signer : signers) {
                            byte[] encCerts = signer.toByteArray();
                            InputStream is = new ByteArrayInputStream(encCerts);
                            CertificateFactory cf = CertificateFactory.getInstance("X509");
                            X509Certificate theCert = (X509Certificate) cf.generateCertificate(is);
                            appIssuer.setText(formatIssuer(theCert.getIssuerX500Principal().getName()));
                            idn.setText(formatIssuer(theCert.getIssuerDN().getName()));
                            notBefore.setText(theCert.getNotBefore().toString());
                            notAfter.setText(theCert.getNotAfter().toString());
                            serialNum.setText(theCert.getSerialNumber().toString());

                            signature.setText(toHex(theCert.getSignature()));
                            sigAlgorithm.setText(theCert.getSigAlgName());
                            RSAPublicKey key = (RSAPublicKey) theCert.getPublicKey();
                            publicKey.setText(Base64.encodeToString(key.getEncoded(),Base64.DEFAULT));
                        }
                    }

            } catch (PackageManager.NameNotFoundException e) {
                // An uninstalled or unknown package lands here and leaves the certificate fields
                // at their layout defaults.
                logger.logWarning("shieldx_signingFrag", "Package not found: " + config.getPackageName());
            } catch (CertificateException e) {
                logger.logWarning("shieldx_signingFrag", "Cert Error: " + e);
            } catch (Exception e) {
                logger.logException("shieldx_signingFrag", "onCreateView", e);
            }
            // return our created view
        }
        return myView;
    }
    /**
     * All ten copy helpers work the same way: copy the TextView's current text as a plain-text
     * clip, vibrate with a value of 50 and return true so the long-press is consumed.
     */
    private boolean copyLabel(final TextView v, final View vw){
        clip = ClipData.newPlainText("text",v.getText().toString());
        clipboard.setPrimaryClip(clip);
        settings.vibrate(50);
        return true;
    }
    private boolean copyPackageName(final TextView v, final View vw){
        clip = ClipData.newPlainText("text",v.getText().toString());
        clipboard.setPrimaryClip(clip);
        settings.vibrate(50);
        return true;
    }
    private boolean copyIssuer(final TextView v, final View vw){
        clip = ClipData.newPlainText("text",v.getText().toString());
        clipboard.setPrimaryClip(clip);
        settings.vibrate(50);
        return true;
    }
    private boolean copyIssuerDn(final TextView v, final View vw){
        clip = ClipData.newPlainText("text",v.getText().toString());
        clipboard.setPrimaryClip(clip);
        settings.vibrate(50);
        return true;
    }
    private boolean copyNotBefore(final TextView v, final View vw){
        clip = ClipData.newPlainText("text",v.getText().toString());
        clipboard.setPrimaryClip(clip);
        settings.vibrate(50);
        return true;
    }
    private boolean copyNotAfter(final TextView v, final View vw){
        clip = ClipData.newPlainText("text",v.getText().toString());
        clipboard.setPrimaryClip(clip);
        settings.vibrate(50);
        return true;
    }
    private boolean copySerialNumber(final TextView v, final View vw){
        clip = ClipData.newPlainText("text",v.getText().toString());
        clipboard.setPrimaryClip(clip);
        settings.vibrate(50);
        return true;
    }
    private boolean copySignature(final TextView v, final View vw){
        clip = ClipData.newPlainText("text",v.getText().toString());
        clipboard.setPrimaryClip(clip);
        settings.vibrate(50);
        return true;
    }
    private boolean copySigAlgorithm(final TextView v, final View vw){
        clip = ClipData.newPlainText("text",v.getText().toString());
        clipboard.setPrimaryClip(clip);
        settings.vibrate(50);
        return true;
    }
    private boolean copyPublicKey(final TextView v, final View vw){
        clip = ClipData.newPlainText("text",v.getText().toString());
        clipboard.setPrimaryClip(clip);
        settings.vibrate(50);
        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Prefers the fragment's own context and falls back to the activity's application context.
        if(getContext() != null )
            context = getContext();
        else if (getActivity() != null)
            context = getActivity().getApplicationContext();
        // requireNonNull throws NullPointerException here when neither source produced a context,
        // before onCreateView can use it.
        logger = new ShieldLogger(Objects.requireNonNull(context));
        settings = new AppPrefs(Objects.requireNonNull(context));
        // The clipboard service is fetched once and reused by every copy helper.
        clipboard=(ClipboardManager) Objects.requireNonNull(context).getSystemService(Context.CLIPBOARD_SERVICE);
    }
}
