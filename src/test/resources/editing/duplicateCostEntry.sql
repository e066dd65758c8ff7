-- Two entries of the user's vehicle-cost classifier
insert into Instance (id, type) values (707170001, 172);
insert into UserTSCost (id, code, name, cost, countryAlpha2, onDate, isSystem) values (707170001, '8703310000', 'Car A', 10000, 'DE', '2024-01-01', 1);
insert into Instance (id, type) values (707170002, 172);
insert into UserTSCost (id, code, name, cost, countryAlpha2, onDate, isSystem) values (707170002, '8703320000', 'Car B', 20000, 'DE', '2024-01-01', 1);
