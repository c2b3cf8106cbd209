-- Schema, guide row and root categories of assets/databases/database.db, the database
-- SQLiteAssetHelper copies on first start. Rebuild with: sqlite3 ../assets/databases/database.db < schema.sql
PRAGMA user_version = 507;
CREATE TABLE guide (id INTEGER PRIMARY KEY, slug TEXT, title TEXT, translations TEXT, info_content TEXT,
    facebook TEXT, country_code_iso3166_2 TEXT, phone_prefix TEXT, centerLat TEXT, centerLon TEXT);
CREATE TABLE guides (id INTEGER PRIMARY KEY, slug TEXT, title TEXT, translations TEXT, centerLat REAL, centerLon REAL);
CREATE TABLE category (id INTEGER PRIMARY KEY, title TEXT, color TEXT, translations TEXT, priority INTEGER DEFAULT 0);
CREATE TABLE subcategory (id INTEGER PRIMARY KEY, category_id INTEGER, title TEXT, code TEXT, translations TEXT,
    priority INTEGER DEFAULT 0);
CREATE TABLE subcategory_nested (id INTEGER PRIMARY KEY, subcagegory_id INTEGER, title TEXT, translations TEXT,
    priority INTEGER DEFAULT 0);
CREATE TABLE entry (id INTEGER PRIMARY KEY, search TEXT, actual_entry_id INTEGER DEFAULT 0, hidden INTEGER DEFAULT 0,
    category_id INTEGER, subcategory_id INTEGER, title TEXT, rating_average INTEGER DEFAULT 0, rating_sent INTEGER DEFAULT 0,
    priority INTEGER DEFAULT 0, information TEXT, phone_number TEXT, phone_number_2 TEXT, address TEXT, email TEXT,
    website TEXT, facebook TEXT, vk TEXT, twitter TEXT, instagram TEXT, booking_com TEXT, youtube_url TEXT,
    tripadvisor_url TEXT, latitude REAL, longitude REAL, photos TEXT, menu TEXT, kml_file TEXT, latest_update INTEGER,
    datefrom INTEGER, dateto INTEGER, translations TEXT);
CREATE TABLE entry_category (entry_id INTEGER, category_id INTEGER, subcategory_id INTEGER, priority INTEGER DEFAULT 0);
CREATE TABLE photos (name TEXT PRIMARY KEY, downloaded INTEGER DEFAULT 0);
CREATE TABLE banner (id INTEGER PRIMARY KEY, category_id INTEGER, entry_id INTEGER, title TEXT, image_url TEXT,
    list_image_url TEXT, link_url TEXT, is_shown_everywhere INTEGER DEFAULT 0, is_all_categories INTEGER DEFAULT 0);
CREATE TABLE banner_category (banner_id INTEGER, category_id INTEGER, subcategory_id INTEGER);
CREATE TABLE useful_information (id INTEGER PRIMARY KEY, service TEXT, phone TEXT, location TEXT, latitude TEXT,
    longitude TEXT, priority INTEGER DEFAULT 0, translations TEXT);
INSERT INTO guide VALUES (1, 'sampletown', 'Sample Town', NULL,
    '<p>Sample Town guide: sights, food and places to stay.</p><p>More at <a href="https://guide.travelguide.example/">guide.travelguide.example</a></p>',
    '/sampletownguide', 'GR', '+30', '38.0741', '23.8110');
INSERT INTO guides VALUES (2, 'otherbay', 'Other Bay', NULL, 37.9000, 23.7000);
INSERT INTO category (id, title, color, priority) VALUES (-1, 'Sights', '142,68,173', 10), (-2, 'Sleep', '41,128,185', 9),
    (-3, 'Food', '211,84,0', 8), (-4, 'Drink', '192,57,43', 7), (-5, 'Shop', '39,174,96', 7),
    (-6, 'Getting around', '52,73,94', 3), (-7, 'Activities', '22,160,133', 5), (-8, 'Beach', '0,150,199', 4),
    (-9, 'Events', '230,126,34', 6), (-11, 'Energy', '127,140,20', 2), (-12, 'Daily life', '110,90,160', 1);
