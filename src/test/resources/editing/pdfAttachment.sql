-- An EAD with one document
insert into Instance (id, type) values (707150001, 6900);
insert into EADDeclaration (id, outNumber, declarationDate) values (707150001, 'PDF', '2001-01-01');
insert into EADDocument (id, declaration, sortIndex, docNumber) values (707150011, 707150001, 1, 'D-1');
