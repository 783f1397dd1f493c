/*
 * Scans a badge QR code with the camera, turns it into a Customer, stores it locally if it is new,
 * and opens its detail screen. A tap on the scan button checks the camera permission: if granted
 * the scan starts at once, otherwise a request is made and onRequestPermissionsResult starts the
 * scan on grant. The scanner's answer reaches onActivityResult, which runs a background task that
 * decodes the badge and looks it up or saves it. That task's onPostExecute switches to the history
 * tab and opens the customer, or reports an error. When the fragment is not added at that moment,
 * the intent or the error message is kept in a field that onCreate checks.
 */
package com.dratenix.profieldevents.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Base64InputStream;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.fenlador.commons.util.UUIDUtils;
import com.fenlador.commons.util.json.JsonReader;
import com.dratenix.adapters.json.CustomerAdapter;
import com.dratenix.application.Core;
import com.dratenix.business.Customer;
import com.dratenix.profieldevents.R;
import com.dratenix.profieldevents.ui.CustomerActivity;
import com.dratenix.profieldevents.ui.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.zip.GZIPInputStream;

public class ScanFragment extends Fragment implements View.OnClickListener {
    Button _btnScan = null;
    ProgressBar _pbInserting = null;
    /**
     * Detail intent kept when the scan task finishes while the fragment is not added; onCreate
     * starts it and clears it.
     */
    Intent _intentWaiting = null;
    /**
     * Error message kept when a failed scan finishes while the fragment is not added; onCreate
     * shows it and clears it.
     */
    String _errorDialogWaiting = null;
    /**
     * Matched in onRequestPermissionsResult so that only this camera request triggers a scan.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;

    public static ScanFragment newInstance() {
        return new ScanFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The field is cleared before startActivity so that the pending intent cannot be started a
        // second time.
        if (_intentWaiting != null) {
            Intent intentTemp = _intentWaiting;
            _intentWaiting = null;
            startActivity(intentTemp);
        }
        if (_errorDialogWaiting != null) {
            showErrorDialog(_errorDialogWaiting);
            _errorDialogWaiting = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan, container, false);
        // This fragment is the listener, and onClick tells the button apart by comparing the view
        // with _btnScan.
        _btnScan = (Button)view.findViewById(R.id.btnScan);
        _btnScan.setOnClickListener(this);
        _pbInserting = (ProgressBar)view.findViewById(R.id.pbInserting);

        return view;
    }

    /**
     * Check for CAMERA permissions
     * @return true if allowed
     */
    public boolean checkCameraPermissions() {
        // Returns true at once when the permission is granted. Otherwise a request is made and
        // false is returned, so the scan then starts later from onRequestPermissionsResult rather
        // than from the click.
        if (ContextCompat.checkSelfPermission(
                Core.getInstance().getApplicationContext(),
                android.Manifest.permission.CAMERA)
                 == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        final Activity activity = getActivity();

        // Should we show an explanation?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.CAMERA)) {

            // The explanation dialog appears only on API 23 and above, and only when the system
            // asks for a rationale. "Continuer" makes the request, while "Ignorer" has a null
            // listener, so it just closes the dialog and no request is made.
            new AlertDialog.Builder(activity)
                    .setTitle("Accès à la caméra refusé")
                    .setMessage("Celui-ci est nécessaire pour scanner un badge avec la caméra.")
                    .setPositiveButton("Continuer", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Prompt the user once explanation has been shown
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{android.Manifest.permission.CAMERA},
                                    PERMISSION_REQUEST_CODE);
                        }
                    })
                    .setNegativeButton("Ignorer", null)
                    .create()
                    .show();

        } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.CAMERA},
                    PERMISSION_REQUEST_CODE);
        }
        // Both request branches end here, so the caller never scans in the same click.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty grantResults array is treated as a denial and shows the toast. Only the
                // first entry is checked, because only CAMERA was requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    runScan();
                } else {
                    Toast.makeText(Core.getInstance().getApplicationContext(),
                            "L'accès à la caméra est nécessaire pour scanner un badge", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (_btnScan == v) {
            if (checkCameraPermissions()) {
                runScan();
            }
        }
    }

    /**
     * Start Qrcode reader
     */
    public void runScan() {
        // forSupportFragment sends the scanner's result back to this fragment's onActivityResult,
        // and the format list restricts scanning to QR codes.
        IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseActivityResult returns null for request codes that did not come from the
        // integrator, so the host's other activity results fall through untouched.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // A cancelled scan starts no task and shows no dialog.
        if(result != null && resultCode != Activity.RESULT_CANCELED) {
            new AsyncTask<IntentResult, Void, Customer>() {
                // Weak references keep the task from holding the progress bar or the activity
                // alive, and both are null-checked before use. The cast requires the host to be
                // MainActivity, or it throws.
                WeakReference<ProgressBar> _pb = new WeakReference<ProgressBar>(_pbInserting);
                WeakReference<MainActivity> _ma = new WeakReference<MainActivity>((MainActivity)getActivity());
                // Set on the background thread when the badge id is already stored, and read in
                // onPostExecute to show the "already scanned" toast.
                boolean _alreadyExists = false;
                // Each scan task has its own outcome, set on the background thread and read in
                // onPostExecute.
                boolean _success = false;

                @Override
                protected void onPreExecute() {
                    ProgressBar pb = _pb.get();
                    if (pb != null)
                        pb.setVisibility(View.VISIBLE);
                }

                @Override
                protected Customer doInBackground(IntentResult... results) {
                    IntentResult result = results[0];
                    Customer customer = null;

                    GZIPInputStream gzIn = null;
                    try {
                        JsonReader reader = null;
                        //Decompress input
                        gzIn = new GZIPInputStream(new Base64InputStream(new ByteArrayInputStream(result.getContents().getBytes()), Base64.DEFAULT));
                        reader = new JsonReader(new InputStreamReader(gzIn, "UTF-8"));
                        Customer scanned = new CustomerAdapter(reader).parse();

                        // Without a badge id no lookup is done, so the scanned customer is always
                        // saved as a new one.
                        if (scanned.getBadgeId() != null) {
                            customer = new com.dratenix.adapters.database.CustomerAdapter(getActivity()).getCustomer(scanned.getBadgeId());
                        }
                        // When the badge id is already stored, the stored record is returned and
                        // the freshly scanned data is not saved.
                        if (customer == null) {
                            new com.dratenix.adapters.database.CustomerAdapter(getActivity()).saveCustomer(scanned);
                            customer = scanned;
                        } else {
                            _alreadyExists = true;
                        }
                        // Reached only after parsing and the lookup or save have completed; an
                        // exception at any earlier step skips it.
                        _success = true;
                    } catch(Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Closing the gzip stream also closes the Base64 and byte streams it
                        // wraps.
                        if (gzIn != null) {
                            try {
                                gzIn.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return customer;
                }

                @Override
                protected void onPostExecute(Customer customer) {
                    ProgressBar pb = _pb.get();
                    if (pb != null)
                        pb.setVisibility(View.GONE);
                    MainActivity activity = _ma.get();
                    Context context = Core.getInstance().getApplicationContext();
                    // When the activity is gone but the scan succeeded, nothing is shown.
                    if (activity != null && _success) {
                        if (_alreadyExists) {
                            Toast.makeText(context, "Visiteur déjà scanné", Toast.LENGTH_LONG).show();
                        }
                        //Switch to list tab
                        activity.selectTab(HistoryFragment.class);
                        // getId is read from either the stored customer or the just-saved scanned
                        // one, both set once _success is true.
                        Intent intent = new Intent(context, CustomerActivity.class);
                        // The customer id travels as the UUID byte array, the form the receiving
                        // activity reads.
                        intent.putExtra(CustomerActivity.BUNDLE_KEY_CUSTOMER_UUID, UUIDUtils.toByteArray(customer.getId()));
                        // startActivity on a fragment that is not attached throws
                        // IllegalStateException, so in that case the intent is parked for
                        // onCreate.
                        if (isAdded()) {
                            startActivity(intent);
                        } else {
                            _intentWaiting = intent;
                        }
                    } else {
                        // The error goes to a dialog only while the fragment is added, because
                        // showErrorDialog builds on getActivity. Otherwise it is parked for
                        // onCreate.
                        if (!_success) {
                            if (isAdded()) {
                                showErrorDialog("Le code n'a pas été reconnu. Assurez vous que le code scanné est bien un badge Dratenix Events.");
                            } else {
                                _errorDialogWaiting = "Le code n'a pas été reconnu. Assurez vous que le code scanné est bien un badge Dratenix Events.";
                            }
                        }
                    }
                }
            }.execute(result);
        }
    }

    /**
     * Callers invoke this only while the fragment is added or from onCreate, so that getActivity
     * has a host. The OK button only dismisses the dialog.
     */
    private void showErrorDialog(String errorMessage) {
        AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
        errorDialog.setTitle("Erreur");
        errorDialog.setMessage(errorMessage);
        errorDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        errorDialog.show();
    }
}
