-- A DTS2 declaration valued by method 4 and the reasons classifier (method 2 in two versions)
insert into Instance (id, type) values (707140001, 5901);
insert into Dts2Declaration (id, costMethodCode, declarationDate) values (707140001, '4', '2001-01-01');
insert into Instance (id, type) values (707140011, 167);
insert into ReasonApplyMethod (id, costMethod, name, onDate) values (707140011, '1', 'No sale for export', '2000-01-01');
insert into Instance (id, type) values (707140012, 167);
insert into ReasonApplyMethod (id, costMethod, name, onDate) values (707140012, '2', 'No identical goods', '2000-06-01');
insert into Instance (id, type) values (707140013, 167);
insert into ReasonApplyMethod (id, costMethod, name, onDate, offDate) values (707140013, '2', 'Old wording', '1990-01-01', '2000-05-31');
insert into Instance (id, type) values (707140014, 167);
insert into ReasonApplyMethod (id, costMethod, name, onDate) values (707140014, '3', 'No similar goods', '2000-01-01');
insert into Instance (id, type) values (707140015, 167);
insert into ReasonApplyMethod (id, costMethod, name, onDate) values (707140015, '5', 'Method five', '2000-01-01');
