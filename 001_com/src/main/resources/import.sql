-- Rows of a new database. One Type row for every entity: its id is the entity's discriminator value.
insert into Type (id, name) values (1, 'Instance');
insert into Type (id, name) values (2, 'Type');
insert into Type (id, name) values (3, 'User');
insert into Type (id, name) values (4, 'SettingsValue');
insert into Type (id, name) values (5, 'ACDBuild');
insert into Type (id, name) values (6, 'UpdatesLog');
insert into Type (id, name) values (7, 'TransactionsLog');
-- The administrator; the password is stored as its MD5 (here of "admin").
insert into Instance (id, type) values (1000, 3);
insert into "User" (id, nick, password, isBlocked) values (1000, 'admin', '21232f297a57a5a743894a0e4a801fc3', 0);
-- The installed build.
insert into Instance (id, type) values (1001, 5);
insert into ACDBuild (id, codeBuildMinor) values (1001, 31);
