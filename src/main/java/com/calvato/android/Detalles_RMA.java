/*
 * Shows the RMA status entries of one order, loaded as XML from a web service, and lets the user
 * send a reply from the first entry. onCreate builds the query URL from the stored credentials and
 * the intent's extras, then starts AddTask. AddTask parses each ROW element into a Pedido in the
 * background and, on the UI thread, fills the list through ImageAdapter. The reply button in the
 * first row swaps in a new URL and runs AddTask2, which reads back a single object_type result.
 * Both tasks share the url, validacio, resultat and pd fields, and onPause cancels whichever task
 * is still running and closes the screen.
 */
package com.calvato.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Activitat detalles RMA
 */
public class Detalles_RMA extends Activity {

    /**
     * Helper bound to this activity; every network fetch, XML parse, toast, preference load,
     * connection check and logout in this class goes through it.
     */
    private Funcions_globals funcions = new Funcions_globals(this);
    /**
     * Passed in with the intent. Any value other than "0" makes the first list row show the reply
     * box.
     */
    private String status_response;
    private String order_id;
    /**
     * Shared by both tasks. onCreate sets it to the status query, and the reply button replaces it
     * with the reply query just before AddTask2 runs.
     */
    private URL url;
    private String resultat;
    /**
     * Written on the background thread and read in onPostExecute: "si" means parsed, "no" means
     * fetch or parse failed, and "no_items" means AddTask found no ROW.
     */
    private String validacio;
    /**
     * Both task references are kept so onPause can check their status and cancel them.
     */
    private AddTask task;
    private AddTask2 task2;
    /**
     * One dialog field serves both tasks; whichever task ran onPreExecute last owns it, and
     * onPause dismisses it through this field.
     */
    private ProgressDialog pd;
    /**
     * Filled by AddTask in the background and read in its onPostExecute; index 0 is the first ROW
     * of the response.
     */
    private List<Pedido> pedidos = new ArrayList<Pedido>();

    /**
     * On Create
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A custom title must be requested before setContentView, and Android throws if a window
        // feature is requested after content is added; setFeatureInt then installs the title
        // layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.estado_rma);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titol_personalitzat);
        TextView tv = (TextView) this.findViewById(R.id.text_titol);
        Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
        tv.setTypeface(tf);
        tv.setText(getText(R.string.estado_rma));
        ImageView im = (ImageView) this.findViewById(R.id.image_titol);
        im.setImageResource(R.drawable.icon_title);

        // Sends one screen-view hit to the application's analytics tracker.
        Tracker t = ((Globals) this.getApplication()).getTracker(Globals.TrackerName.APP_TRACKER);
        t.setScreenName(getText(R.string.detalles_rma).toString());
        t.enableAdvertisingIdCollection(true);
        t.send(new HitBuilders.AppViewBuilder().build());

        // The query carries mail, password and customer id, so stored preferences are loaded when
        // no mail is in memory yet.
        if (Globals.getMail() == null || Globals.getMail().equals("")) {
            funcions.Load_preferences();
        }

        // The refresh menu item restarts this activity with these same two extras.
        Bundle bundle = getIntent().getExtras();
        order_id = bundle.getString("order_id");
        status_response = bundle.getString("status_response");

        try {
            URI uri = null;
            // Mail and password are percent-encoded; customer id and order id are appended as they
            // are.
            uri = new URI("https://api.example/ws.php?function=getOrderRMAStatus&email=" + Uri.encode(Globals.getMail()) + "&ID=" + Uri.encode(Globals.getPassword()) + "&cID=" + Globals.getCustomer_ID() + "&order_id=" + order_id);
            url = uri.toURL();
        } catch (URISyntaxException e) {
            funcions.cridar_toast("uri_error");
            e.printStackTrace();
        } catch (MalformedURLException e) {
            funcions.cridar_toast("uri_error");
            e.printStackTrace();
        }

        // Loading starts at once; onPause holds this reference so it can stop the load.
        task = new AddTask();
        task.execute();
    }

    /**
     * On Create Options Menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Qwerty mode makes the alphabetic shortcuts ('i' for home, 'a' for refresh) respond to
        // key presses.
        menu.setQwertyMode(true);

        // Item ids 0 and 1 are the cases handled in onOptionsItemSelected.
        MenuItem mnu1 = menu.add(0, 0, 0, getText(R.string.inicio));
        {
            mnu1.setAlphabeticShortcut('i');
            mnu1.setIcon(R.drawable.icon_home);
        }

        MenuItem mnu2 = menu.add(0, 1, 1, getText(R.string.actualizar));
        {
            mnu2.setAlphabeticShortcut('a');
            mnu2.setIcon(R.drawable.icon_actualizar);
        }

        return true;
    }

    /**
     * On Pause
     */
    @Override
    protected void onPause() {
        // If the load is still running when the screen leaves the foreground, the dialog is
        // closed, the task is cancelled and the activity finishes; under AsyncTask's contract a
        // cancelled task gets onCancelled instead of onPostExecute, so the list is not filled on a
        // paused screen.
        if (task != null) {
            if (task.getStatus() != AsyncTask.Status.FINISHED) {
                pd.dismiss();
                task.cancel(true);
                finish();
            }
        }
        // The same rule applies to a reply that is still being sent.
        if (task2 != null) {
            if (task2.getStatus() != AsyncTask.Status.FINISHED) {
                pd.dismiss();
                task2.cancel(true);
                finish();
            }
        }
        super.onPause();
    }

    /**
     * On Options Item Selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean chosen;

        switch (item.getItemId()) {
            case 0: {
                Intent intent = new Intent(this, CalvatoActivity.class);
                // CLEAR_TOP with SINGLE_TOP closes the screens above the home activity and reuses
                // it rather than stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                chosen = true;
            }
            break;

            // Refresh starts a new instance with the same order id and status_response, which
            // repeats onCreate and the load, and this instance is closed.
            case 1: {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(this, Detalles_RMA.class));
                intent.putExtra("order_id", order_id);
                intent.putExtra("status_response", status_response);
                startActivity(intent);
                finish();
                chosen = true;
            }
            break;

            // Returning false leaves unknown items to other handlers.
            default:
                chosen = false;
        }
        return chosen;
    }

    /**
     * Funcio per carregar el llistat de pedidos.
     *
     * @see android.os.AsyncTask
     */
    class AddTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            // The dialog can be closed with back but not by touching outside; closing it cancels
            // this task and finishes the activity.
            pd = new MyColorDialog.Builder(Detalles_RMA.this, R.style.RedAlertDialogTheme).setMessage(getText(R.string.cargando)).create();
            pd.setCancelable(true);
            pd.setCanceledOnTouchOutside(false);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                    Detalles_RMA.this.finish();
                }
            });
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            Document doc = null;
            Pedido ped;
            String xmlString;

            // obtener XML con la informacion de los pedidos
            xmlString = funcions.getXML(url.toString());

            // A null response and an unparseable document both become "no", which onPostExecute
            // shows as an XML error toast.
            if (xmlString == null) {
                validacio = "no";
            } else {
                doc = funcions.XMLfromString(xmlString);
                if (doc == null) {
                    validacio = "no";
                } else {
                    validacio = "si";

                    // extraccion de datos
                    NodeList nodes = doc.getElementsByTagName("ROW");
                    String name;

                    // A valid document with no ROW elements is reported as "no_items", which shows
                    // the no_element toast.
                    if (nodes.getLength() != 0) {
                        for (int i = 0; i < nodes.getLength(); i++) {
                            ped = new Pedido();
                            Node node = nodes.item(i);
                            // Child nodes of a ROW may include text nodes between elements; names
                            // that match none of the five tags below are skipped.
                            NodeList dades = node.getChildNodes();
                            for (int j = 0; j < dades.getLength(); j++) {
                                Node n = dades.item(j);
                                name = n.getNodeName();

                                // Each field takes the value of its first child only, and an empty
                                // element gives "". For example <status>Enviado</status> sets
                                // status to "Enviado", while <comment/> sets comment to "".
                                if (name.equalsIgnoreCase("object_type")) {
                                    if (n.hasChildNodes() == false) {
                                        ped.set_object_type("");
                                    } else {
                                        ped.set_object_type(n.getFirstChild().getNodeValue());
                                    }
                                } else if (name.equalsIgnoreCase("order_id")) {
                                    if (n.hasChildNodes() == false) {
                                        ped.set_order_id("");
                                    } else {
                                        ped.set_order_id(n.getFirstChild().getNodeValue());
                                    }
                                } else if (name.equalsIgnoreCase("date")) {
                                    if (n.hasChildNodes() == false) {
                                        ped.set_date("");
                                    } else {
                                        ped.set_date(n.getFirstChild().getNodeValue());
                                    }
                                } else if (name.equalsIgnoreCase("status")) {
                                    if (n.hasChildNodes() == false) {
                                        ped.set_status("");
                                    } else {
                                        ped.set_status(n.getFirstChild().getNodeValue());
                                    }
                                } else if (name.equalsIgnoreCase("comment")) {
                                    if (n.hasChildNodes() == false) {
                                        ped.set_comment("");
                                    } else {
                                        ped.set_comment(n.getFirstChild().getNodeValue());
                                    }
                                }
                            }

                            // Every ROW adds one Pedido, even if none of its fields matched, so
                            // the list keeps the response order.
                            pedidos.add(ped);

                        }
                    } else {
                        validacio = "no_items";
                    }
                }
            }

            return null;
        }

        protected void onProgressUpdate(Void unused) {
            // aquest metode no el cridem
        }

        @Override
        protected void onPostExecute(Void result) {
            // When validacio is "si", at least one ROW was parsed, so pedidos has an element at
            // index 0.
            if (validacio.equals("si")) {

                // The server reports a failed login as object_type "error_login" in the first row;
                // in that case the session is closed and the user is sent to CalvatoActivity.
                if (pedidos.get(0).get_object_type().equals("error_login") == false) {
                    //cargamos el listview del id del pedido
                    ListView lv;
                    String[] llista_id_pedido;
                    String[] llista_data_pedido;
                    String[] llista_status;
                    String[] llista_comment;

                    // Four parallel arrays of equal length; index b in each describes pedidos
                    // entry b, and the adapter reads them by row position.
                    llista_id_pedido = new String[pedidos.size()];
                    llista_data_pedido = new String[pedidos.size()];
                    llista_status = new String[pedidos.size()];
                    llista_comment = new String[pedidos.size()];

                    for (int b = 0; b < pedidos.size(); b++) {
                        llista_id_pedido[b] = pedidos.get(b).get_order_id();
                        llista_data_pedido[b] = pedidos.get(b).get_date();
                        llista_status[b] = pedidos.get(b).get_status();
                        llista_comment[b] = pedidos.get(b).get_comment();
                    }

                    lv = (ListView) findViewById(R.id.llistat_estado_pedido);
                    ListAdapter adapter = new ImageAdapter(Detalles_RMA.this, R.layout.fila_detalles_rma, R.id.text_id_pedido, R.id.text_data_pedido, R.id.text_status, R.id.text_comments, R.id.image_icon_estat, R.id.linear_respuesta, R.id.button_responder, R.id.edit_responder, llista_id_pedido, llista_data_pedido, llista_status, llista_comment);
                    lv.setAdapter(adapter);

                } else {

                    funcions.CerrarSession();
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(Detalles_RMA.this, CalvatoActivity.class));
                    startActivity(intent);
                    Detalles_RMA.this.finish();

                }

            } else if (validacio.equals("no")) {
                funcions.cridar_toast("xml_error");
            } else {
                funcions.cridar_toast("no_element");
            }
            // The loading dialog is dismissed on every path, including after the logout redirect.
            pd.dismiss();
        }
    }

    /**
     * Funcio extra per guardar la nova resposta del missatge.
     *
     * @see android.os.AsyncTask
     */
    class AddTask2 extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            // Same dialog rules as the load, with the saving message.
            pd = new MyColorDialog.Builder(Detalles_RMA.this, R.style.RedAlertDialogTheme).setMessage(getText(R.string.guardando)).create();
            pd.setCancelable(true);
            pd.setCanceledOnTouchOutside(false);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                    Detalles_RMA.this.finish();
                }
            });
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            Document doc = null;
            String xmlString;

            // obtener XML con el resultado del envio de la respuesta
            xmlString = funcions.getXML(url.toString());
            // resultat starts as "error", so a response with no ROW or no object_type element is
            // handled in onPostExecute as a failure.
            resultat = "error";

            if (xmlString == null) {
                validacio = "no";
            } else {
                doc = funcions.XMLfromString(xmlString);
                if (doc == null) {
                    validacio = "no";
                } else {
                    validacio = "si";

                    // extraccion de datos
                    NodeList nodes = doc.getElementsByTagName("ROW");
                    String name;

                    // Only the first ROW is read; if it has more than one object_type element, the
                    // last one wins.
                    if (nodes.getLength() != 0) {
                        Node node = nodes.item(0);
                        NodeList dades = node.getChildNodes();
                        for (int j = 0; j < dades.getLength(); j++) {
                            Node n = dades.item(j);
                            name = n.getNodeName();

                            if (name.equalsIgnoreCase("object_type")) {
                                if (n.hasChildNodes() == false) {
                                    resultat = "";
                                } else {
                                    resultat = n.getFirstChild().getNodeValue();
                                }
                            }

                        }
                    }
                }
            }

            return null;

        }

        protected void onProgressUpdate(Void unused) {
            // aquest metode no el cridem
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismissed before branching, since both later paths may finish the activity.
            pd.dismiss();
            if (validacio.equals("no")) {
                funcions.cridar_toast("xml_error");
            } else {
                // "error", from the server or left as the default, closes the session and goes to
                // CalvatoActivity; any other value, "" included, counts as sent, shows a toast and
                // closes this screen.
                if (resultat.equals("error")) {

                    funcions.CerrarSession();
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(Detalles_RMA.this, CalvatoActivity.class));
                    startActivity(intent);
                    Detalles_RMA.this.finish();

                } else {
                    funcions.cridar_toast("missatge_enviat");
                    Detalles_RMA.this.finish();
                }
            }
        }
    }

    /**
     * Funcions per carregar l'adaptador del llistat.
     *
     * @see android.widget.BaseAdapter
     */
    public class ImageAdapter extends BaseAdapter {
        /**
         * Layout and view ids are stored at construction; the four string arrays hold one entry
         * per row.
         */
        private Activity context;
        private int layoutId;
        private int text_id_pedido;
        private int text_data_pedido;
        private int text_status;
        private int image_icon_estat;
        private int text_comment;
        private int button_responder;
        private int edit_responder;
        private String[] llista_id_pedido;
        private String[] llista_data_pedido;
        private String[] llista_status;
        private String[] llista_comment;

        /**
         * Constructor de la clase
         *
         * @param context Contexto desde el que se le invoca
         */
        ImageAdapter(Activity context, int layoutId, int text_id_pedido, int text_data_pedido, int text_status,
                     int text_comment, int image_icon_estat, int linear_respuesta, int button_responder, int edit_responder,
                     String[] llista_id_pedido, String[] llista_data_pedido, String[] llista_status, String[] llista_comment) {
            super();

            this.context = context;
            this.text_id_pedido = text_id_pedido;
            this.text_data_pedido = text_data_pedido;
            this.text_status = text_status;
            this.text_comment = text_comment;
            this.layoutId = layoutId;
            this.llista_id_pedido = llista_id_pedido;
            this.llista_data_pedido = llista_data_pedido;
            this.llista_status = llista_status;
            this.llista_comment = llista_comment;
            this.image_icon_estat = image_icon_estat;
            this.button_responder = button_responder;
            this.edit_responder = edit_responder;
        }

        /**
         * devuelve el numero de filas a mostrar
         */
        @Override
        public int getCount() {
            // The order-id array sets the row count; the other three arrays share its length, as
            // built in AddTask.
            return llista_id_pedido.length;
        }

        /**
         * devuelve el item que está en la posición i
         */
        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the row data.
            return position;
        }

        /**
         * devuelve el identificador de un item de una posición
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Assignamos los datos al listview
         */
        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {

            // Both typefaces are loaded again on every call, and a fresh row is inflated each time
            // without using convertView, which the ViewHolder lint suppression acknowledges.
            Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
            Typeface tf2 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Bold.ttf");
            LayoutInflater inflater = context.getLayoutInflater();
            View row;
            row = inflater.inflate(layoutId, null);

            TextView label_id_pedido = (TextView) row.findViewById(text_id_pedido);
            TextView label_data_pedido = (TextView) row.findViewById(text_data_pedido);
            TextView label_status = (TextView) row.findViewById(text_status);
            TextView label_comment = (TextView) row.findViewById(text_comment);
            ImageView img_i_estat = (ImageView) row.findViewById(image_icon_estat);
            // The reply area is looked up by its fixed resource id; it is either wired below or
            // removed from the row.
            final LinearLayout l = (LinearLayout) row.findViewById(R.id.linear_respuesta);

            // Status text picks the icon by exact match: "Pendiente", "Procesando" and "Enviado"
            // each have their own icon, and any other text, including "", shows the cancel icon.
            if (llista_status[pos].equals("Pendiente")) {
                img_i_estat.setImageResource(R.drawable.common_status_pending);
            } else if (llista_status[pos].equals("Procesando")) {
                img_i_estat.setImageResource(R.drawable.common_status_processing);
            } else if (llista_status[pos].equals("Enviado")) {
                img_i_estat.setImageResource(R.drawable.common_status_sended);
            } else {
                img_i_estat.setImageResource(R.drawable.common_status_cancel);
            }

            // Each label prepends a localized caption and a space, e.g. the caption for estado
            // followed by " Enviado".
            label_id_pedido.setText(getText(R.string.num_incidencia) + " " + llista_id_pedido[pos]);
            label_data_pedido.setText(llista_data_pedido[pos]);
            label_status.setText(getText(R.string.estado) + " " + llista_status[pos]);
            label_comment.setText(getText(R.string.comentarios) + " " + llista_comment[pos]);

            label_id_pedido.setTypeface(tf2);
            label_status.setTypeface(tf2);
            label_data_pedido.setTypeface(tf);
            label_comment.setTypeface(tf);

            // Only row 0 can reply, and only when status_response is not "0"; for example with
            // status_response "1", row 0 gets a working button while row 1 and later rows have
            // their reply area removed from its parent.
            if (status_response.equals("0") == false && pos == 0) {

                Button b = (Button) row.findViewById(button_responder);
                final EditText et = (EditText) row.findViewById(edit_responder);

                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a connection nothing is sent; with one, empty text shows the
                        // no_text toast and no request is made.
                        if (funcions.checkInternetConnection()) {
                            if (et.getText().toString().equals("")) {
                                funcions.cridar_toast("no_text");
                            } else {
                                String comentari = et.getText().toString();
                                try {
                                    URI uri = null;
                                    // The typed comment is percent-encoded like mail and password,
                                    // and this overwrites the url field that AddTask also reads.
                                    uri = new URI("https://api.example/ws.php?function=newRespostaRMA&email=" + Uri.encode(Globals.getMail()) + "&ID=" + Uri.encode(Globals.getPassword()) + "&cID=" + Globals.getCustomer_ID() + "&order_id=" + order_id + "&comentari=" + Uri.encode(comentari));
                                    url = uri.toURL();
                                } catch (URISyntaxException e) {
                                    funcions.cridar_toast("uri_error");
                                    e.printStackTrace();
                                } catch (MalformedURLException e) {
                                    funcions.cridar_toast("uri_error");
                                    e.printStackTrace();
                                }

                                // Each click starts a new reply task and replaces task2, so
                                // onPause checks the most recent one.
                                task2 = new AddTask2();
                                task2.execute();
                            }
                        } else {
                            funcions.cridar_toast("no_internet");
                        }
                    }
                });

            } else {
                ((ViewGroup) l.getParent()).removeView(l);

            }

            // The row is returned whether or not its reply area was kept.
            return row;
        }
    }
}
