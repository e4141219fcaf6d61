/*
 * Holds one row from the server as string fields with setters and getters, covering products,
 * offers and articles alike. It also has ten image slots, ten thumbnail slots and a cart unit
 * count. It extends the kXML kdom Element, but every value here lives in its own field rather than
 * in the element's attributes or children. Unset text fields stay null, so callers must check them
 * before use. Prices, weight and quantity are kept as the strings received.
 */
package com.calvato.android;

import org.kxml2.kdom.Element;

/**
 * Dades d'un producte, d'una oferta o d'un article del servidor (una fila ROW). Els camps de text
 * comencen a null, com a Article i User.
 */
public class Product extends Element {

	private String object_type = null;
	private String postID = null;
	private String name = null;
	private String category_id = null;
	/**
	 * The tests compare get_products_id with the id strings saved in the cart and favourites
	 * preferences.
	 */
	private String products_id = null;
	private String parent_id = null;
	private String products_description = null;
	private String products_model = null;
	private String products_qty = null;
	/**
	 * Prices are strings such as 89.95, so any arithmetic has to parse them first.
	 */
	private String products_price = null;
	private String products_price_offer = null;
	private String products_price_without_taxs = null;
	private String products_image_hq = null;
	private String products_fitxa = null;
	private String products_prov = null;
	private String products_weight = null;
	/**
	 * Attachment count, then six numbered attachment slots: fileN, filesizeN and txtfileN go
	 * together by their shared number, 1 to 6.
	 */
	private String products_num_files = null;
	private String products_file1 = null;
	private String products_file2 = null;
	private String products_file3 = null;
	private String products_file4 = null;
	private String products_file5 = null;
	private String products_file6 = null;
	private String products_filesize1 = null;
	private String products_filesize2 = null;
	private String products_filesize3 = null;
	private String products_filesize4 = null;
	private String products_filesize5 = null;
	private String products_filesize6 = null;
	private String products_txtfile1 = null;
	private String products_txtfile2 = null;
	private String products_txtfile3 = null;
	private String products_txtfile4 = null;
	private String products_txtfile5 = null;
	private String products_txtfile6 = null;
	/**
	 * These flags are kept as the raw strings received; nothing here turns them into booleans.
	 */
	private String is_new = null;
	private String is_new_today = null;
	private String is_offer = null;
	/**
	 * Article-style fields; like the rest, they stay null until set.
	 */
	private String author = null;
	private String data = null;
	private String content = null;
	private String url = null;
	private String title = null;
	private String comments = null;
	private String rating = null;

	// Fins a 10 imatges per producte
	private String[] products_image = new String[10];
	/**
	 * Thumbnail slots, indexed like products_image and also ten long, with null in any slot that
	 * was never set.
	 */
	private String[] products_image_mini = new String[10];
	/**
	 * How many image slots are in use. It is kept separately and never derived from the arrays, so
	 * whoever fills the slots must also call set_product_num_image.
	 */
	private int num_imatges = 0;

	// Unitats d'aquest producte al carrito
	private int num_prods_carrito = 1;

	/**
	 * Each setter below stores its argument as is, null included, with no trimming or validation.
	 */
	public void set_object_type (String value) {
		object_type = value;
	}

	public void set_postID (String value) {
		postID = value;
	}

	/**
	 * The favourites test builds a Product by hand with only an id, a name and image slot 0, so
	 * every other field stays null there.
	 */
	public void set_name (String value) {
		name = value;
	}

	public void set_category_id (String value) {
		category_id = value;
	}

	public void set_products_id (String value) {
		products_id = value;
	}

	public void set_parent_id (String value) {
		parent_id = value;
	}

	public void set_products_description (String value) {
		products_description = value;
	}

	public void set_products_model (String value) {
		products_model = value;
	}

	public void set_products_qty (String value) {
		products_qty = value;
	}

	public void set_products_price (String value) {
		products_price = value;
	}

	public void set_products_price_offer (String value) {
		products_price_offer = value;
	}

	public void set_products_price_without_taxs (String value) {
		products_price_without_taxs = value;
	}

	public void set_products_image_hq (String value) {
		products_image_hq = value;
	}

	public void set_products_fitxa (String value) {
		products_fitxa = value;
	}

	public void set_products_prov (String value) {
		products_prov = value;
	}

	public void set_products_weight (String value) {
		products_weight = value;
	}

	/**
	 * The count is kept as a string and is not tied to which of the six file slots are actually
	 * set.
	 */
	public void set_products_num_files (String value) {
		products_num_files = value;
	}

	public void set_products_file1 (String value) {
		products_file1 = value;
	}

	public void set_products_file2 (String value) {
		products_file2 = value;
	}

	public void set_products_file3 (String value) {
		products_file3 = value;
	}

	public void set_products_file4 (String value) {
		products_file4 = value;
	}

	public void set_products_file5 (String value) {
		products_file5 = value;
	}

	public void set_products_file6 (String value) {
		products_file6 = value;
	}

	public void set_products_filesize1 (String value) {
		products_filesize1 = value;
	}

	public void set_products_filesize2 (String value) {
		products_filesize2 = value;
	}

	public void set_products_filesize3 (String value) {
		products_filesize3 = value;
	}

	public void set_products_filesize4 (String value) {
		products_filesize4 = value;
	}

	public void set_products_filesize5 (String value) {
		products_filesize5 = value;
	}

	public void set_products_filesize6 (String value) {
		products_filesize6 = value;
	}

	public void set_products_txtfile1 (String value) {
		products_txtfile1 = value;
	}

	public void set_products_txtfile2 (String value) {
		products_txtfile2 = value;
	}

	public void set_products_txtfile3 (String value) {
		products_txtfile3 = value;
	}

	public void set_products_txtfile4 (String value) {
		products_txtfile4 = value;
	}

	public void set_products_txtfile5 (String value) {
		products_txtfile5 = value;
	}

	public void set_products_txtfile6 (String value) {
		products_txtfile6 = value;
	}

	public void set_is_new (String value) {
		is_new = value;
	}

	public void set_is_new_today (String value) {
		is_new_today = value;
	}

	public void set_is_offer (String value) {
		is_offer = value;
	}

	public void set_author (String value) {
		author = value;
	}

	public void set_data (String value) {
		data = value;
	}

	public void set_content (String value) {
		content = value;
	}

	public void set_url (String value) {
		url = value;
	}

	public void set_title (String value) {
		title = value;
	}

	public void set_comments (String value) {
		comments = value;
	}

	public void set_rating (String value) {
		rating = value;
	}

	/**
	 * pos must be 0 to 9; a negative pos or one of 10 or more throws
	 * ArrayIndexOutOfBoundsException. Setting a slot does not change num_imatges.
	 */
	public void set_products_image (int pos, String value) {
		products_image[pos] = value;
	}

	public void set_products_image_mini (int pos, String value) {
		products_image_mini[pos] = value;
	}

	/**
	 * Stores the count as given; it is not checked against the array length of 10.
	 */
	public void set_product_num_image (int value) {
		num_imatges = value;
	}

	/**
	 * Overwrites the cart unit count, which starts at 1, so a freshly built product counts as one
	 * unit.
	 */
	public void set_num_prods_carrito (int value) {
		num_prods_carrito = value;
	}

	//-----------------------------------------------------
	public String get_name() {
		// Like every text getter here, returns null when the matching setter was never called.
		return name;
	}

	public String get_category_id() {
		return category_id;
	}

	/**
	 * The cart and favourites tests use this to check which products survived removal and in what
	 * order.
	 */
	public String get_products_id() {
		return products_id;
	}

	public String get_products_description() {
		return products_description;
	}

	public String get_products_model() {
		return products_model;
	}

	public String get_products_qty() {
		return products_qty;
	}

	public String get_products_price() {
		return products_price;
	}

	public String get_products_price_offer() {
		return products_price_offer;
	}

	public String get_products_image_hq() {
		return products_image_hq;
	}

	public String get_products_fitxa() {
		return products_fitxa;
	}

	public String get_products_prov() {
		return products_prov;
	}

	public String get_products_weight() {
		return products_weight;
	}

	/**
	 * Returned as the given string; a caller that loops over the file slots must parse it and keep
	 * within 1 to 6, since only six getters exist.
	 */
	public String get_products_num_files() {
		return products_num_files;
	}

	public String get_products_file1() {
		return products_file1;
	}

	public String get_products_file2() {
		return products_file2;
	}

	public String get_products_file3() {
		return products_file3;
	}

	public String get_products_file4() {
		return products_file4;
	}

	public String get_products_file5() {
		return products_file5;
	}

	public String get_products_file6() {
		return products_file6;
	}

	public String get_products_filesize1() {
		return products_filesize1;
	}

	public String get_products_filesize2() {
		return products_filesize2;
	}

	public String get_products_filesize3() {
		return products_filesize3;
	}

	public String get_products_filesize4() {
		return products_filesize4;
	}

	public String get_products_filesize5() {
		return products_filesize5;
	}

	public String get_products_filesize6() {
		return products_filesize6;
	}

	public String get_products_txtfile1() {
		return products_txtfile1;
	}

	public String get_products_txtfile2() {
		return products_txtfile2;
	}

	public String get_products_txtfile3() {
		return products_txtfile3;
	}

	public String get_products_txtfile4() {
		return products_txtfile4;
	}

	public String get_products_txtfile5() {
		return products_txtfile5;
	}

	public String get_products_txtfile6() {
		return products_txtfile6;
	}

	public String get_is_new() {
		return is_new;
	}

	public String get_is_new_today() {
		return is_new_today;
	}

	public String get_is_offer() {
		return is_offer;
	}

	public String get_content() {
		return content;
	}

	public String get_title() {
		return title;
	}

	public String get_comments() {
		return comments;
	}

	public String get_rating() {
		return rating;
	}

	/**
	 * Reads one image slot: pos outside 0 to 9 throws, and a slot that was never set returns null.
	 */
	public String get_products_image(int pos) {
		return products_image[pos];
	}

	public String get_products_image_mini(int pos) {
		return products_image_mini[pos];
	}

	/**
	 * Returns the stored count, not the number of non-null slots.
	 */
	public int get_product_num_imatges() {
		return num_imatges;
	}

	/**
	 * Units of this product in the cart; 1 unless changed.
	 */
	public int get_num_prods_carrito() {
		return num_prods_carrito;
	}
}
