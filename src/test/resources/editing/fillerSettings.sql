-- A new EPI (road) declaration and the settings of the user who fills it in
insert into Instance (id, type) values (707130001, 4202);
insert into EpiDeclaration (id, outNumber, declarationDate) values (707130001, 'FILLER', '2001-01-01');
insert into SettingsValue (id, name, value, userID) values (707130011, 'USER_SURNAME', 'Sidorov', 0);
insert into SettingsValue (id, name, value, userID) values (707130012, 'AGENT_LICENSE_NUMBER', 'LIC-0042', 0);
insert into SettingsValue (id, name, value, userID) values (707130013, 'USER_PRDOCDATE', '05.03.2020', 0);
insert into SettingsValue (id, name, value, userID) values (707130014, 'USER_PRDOCDATEOFF', 'not a date', 0);
insert into SettingsValue (id, name, value, userID) values (707130015, 'USER_PHONENUM', '111-22; 333-44', 0);
