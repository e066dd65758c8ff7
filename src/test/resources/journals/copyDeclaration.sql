-- A DT declaration with two wares
insert into Instance (id, type) values (811120001, 1010);
insert into AbstractDTDeclaration (id, outNumber, declarationDate) values (811120001, 'J-CP', '2010-01-01');
insert into DTWare (id, type, declaration, wareIndex, sortIndex, description) values (811120011, 1110, 811120001, 1, 1, 'Bolts');
insert into DTWare (id, type, declaration, wareIndex, sortIndex, description) values (811120012, 1110, 811120001, 2, 2, 'Nuts');
