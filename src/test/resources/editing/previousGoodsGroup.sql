-- A VDT declaration whose ware has two goods groups, the second one still empty
insert into Instance (id, type) values (707100001, 3000);
insert into VDTDeclaration (id, declarationDate) values (707100001, '2001-01-01');
insert into VDTWare (id, declaration, wareIndex, sortIndex) values (707100011, 707100001, 1, 1);
insert into VDTWareGroup (id, ware, sortIndex, manufacturer, tradeMarkName, productModelName, manufactureDate, description) values (707100021, 707100011, 1, 'ACME', 'Roadrunner', 'M-1', '2023-06-01', 'Rockets');
insert into VDTWareGroup (id, ware, sortIndex, description) values (707100022, 707100011, 2, 'to fill');
